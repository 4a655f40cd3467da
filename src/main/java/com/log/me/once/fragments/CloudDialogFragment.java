/*
 * Shows a dialog that asks for a group name and creates that group on the server. Tapping the save
 * row checks that the name is not empty and that the network is up, then starts CreateGroupTask.
 * The task posts the name to the server's groups endpoint using the stored authentication result
 * and the device header. When the response parses, a new Group is appended to Config.user.groups,
 * the optional listener is told "Done", and the dialog closes. A response that contains
 * "exception" instead shows its message in a failure dialog. The context comes from the
 * two-argument constructor, or from onAttach when none was given.
 */
package com.log.me.once.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.log.me.once.R;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Group;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.ApplicationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDialogFragment extends DialogFragment {

    private EditText edCloudName;
    private LinearLayout ll_save;
    /**
     * Null when the no-argument constructor was used, in which case onPostExecute skips the
     * callback.
     */
    DialogListener dialogListener;
    Context context;


    public interface DialogListener {
        void onFinishEditDialog(String inputText);
    }

    public CloudDialogFragment(Context context,CloudDialogFragment.DialogListener dialogListener) {
        this.dialogListener = dialogListener;
        this.context= context;
    }

    public CloudDialogFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context passed to the constructor wins over the one the framework attaches.
        if (this.context == null) {
            this.context = context;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_cloud_dialog, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        edCloudName = view.findViewById(R.id.edCloudName);

        ll_save = view.findViewById(R.id.ll_save);
        ll_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only an exactly empty string is rejected, so a name made only of spaces is still
                // sent.
                if(edCloudName.getText().toString().equals("")){
                    Toast toast = Toast.makeText(context, getResources().getString(R.string.plz_provide_grp_name), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // When checkNetworkConnection returns false, no task is started and the dialog
                // stays open.
                if (GlobalApplication.checkNetworkConnection(context)) {
                    new CreateGroupTask().execute();
                }

            }
        });


    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The dialog takes 90% of the screen width, for example 972 px on a 1080 px wide
            // display, and its height follows the content.
            int width = (int) (displayMetrics.widthPixels * 0.9);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }
    }



    class CreateGroupTask extends AsyncTask<String, Void, String> {
        int position;
        private ProgressDialog progressDialog;
        private String errorMessage;


        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled, so it blocks input until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.plz_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        @Override
        protected String doInBackground(String... params) {

            String url = GlobalApplication.SERVER_URL + "/rest/groups";

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();

            // The name is read from the field when the task runs, and the description is always
            // sent empty.
            BasicNameValuePair namePair = new BasicNameValuePair("name", edCloudName.getText().toString());
            BasicNameValuePair desPair = new BasicNameValuePair("description", "");

            pairs.add(namePair);
            pairs.add(desPair);

            try {
                // Returns the response body. Any exception is logged and falls through to the null
                // return, which onPostExecute reports as a generic error.
                return RequestManager.postRequestWithCookies(url, GlobalApplication.resultOfAuthenticating,pairs, GlobalApplication.getDeviceHeader(context));
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A failure to dismiss is logged so that handling of the result still goes ahead.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On a null result the generic error is shown and the dialog stays open, so the user
            // can try again.
            if (result != null) {

                // This is a substring test on the whole body, so any response containing
                // "exception" anywhere takes the error branch.
                if(result.contains("exception"))
                {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject jsonObject = json.getJSONObject("exception");
                        // If parsing fails, errorMessage keeps its earlier value, which is null on
                        // the first run, and the failure dialog still appears.
                        errorMessage = jsonObject.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ApplicationUtils.showDialog(context, getResources().getString(R.string.failure), errorMessage);
                    dismiss();
                }else {

                    try {

                        JSONObject json = new JSONObject(result);
                        Group group = new Group(json);
                        // A parse failure here is only logged, yet the field is still cleared, the
                        // listener is notified and the dialog closes.
                        Config.user.groups.add(group);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    edCloudName.setText("");

                    if (dialogListener != null) {
                        dialogListener.onFinishEditDialog("Done");
                    }
                    dismiss();
                }
            }
            else
                ApplicationUtils.showDialog(context, getResources().getString(R.string.failure), getResources().getString(R.string.error_ocurred));


        }

    }

}
