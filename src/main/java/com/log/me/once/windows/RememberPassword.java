/*
 * Shows a bottom popup that asks whether to remember a new password or change a stored one, built
 * from a JSON object. The constructor inflates the layout, `init` wires the buttons and `load`
 * fills the prompt and the username spinner. The spinner writes the chosen entry into `site` or
 * `user`. The Save, Never and Not now buttons then pass a result object to the listener given to
 * `setComplete`. `dismissOnUiThread` closes the popup through a handler bound to the constructing
 * thread.
 */
package com.log.me.once.windows;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.log.me.once.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RememberPassword extends PopupWindow {
    private static final String TAG = "RememberPassword";
    final Context context;
    /**
     * Holds the object last passed to `load`; `getData` returns it.
     */
    JSONObject data;
    TextView label;
    Button never;
    Button save;
    Spinner spinner;
    /**
     * In change mode, the entry picked in the spinner; `onComplete` sends its id with a save.
     */
    Site site;
    /**
     * In remember mode, the username picked in the spinner; `onComplete` sends it with a save.
     */
    String user;
    Handler handler;

    public interface CompleteListener {
        void onComplete(JSONObject data);
    }
    /**
     * Stays null until `setComplete` is called; while it is null, every button only dismisses the
     * popup.
     */
    CompleteListener completeListener;

    public RememberPassword(final Context context, JSONObject data)
            throws JSONException {
        this.context = context;

        // Lets other threads dismiss the popup on the thread that created it
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dismiss();
                super.handleMessage(msg);
            }
        };

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setInputMethodMode(INPUT_METHOD_NEEDED);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.remember_password, null);
        setContentView(view);
        setAnimationStyle(R.style.SlideAnimation);
        // `init` must run before `load`, because `load` writes to the label, spinner and buttons
        // that `init` looks up.
        init(view);
        load(data);
    }

    /**
     * The close text dismisses without calling `onComplete`, so the listener gets no result,
     * unlike the three buttons.
     */
    private OnClickListener closeClicked = new OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    private OnClickListener saveClicked = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The choice is reported before the popup closes.
            onComplete("save");
            dismiss();
        }
    };

    private OnClickListener neverClicked = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onComplete("never");
            dismiss();
        }
    };

    private OnClickListener notNowClicked = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onComplete("skip");
            dismiss();
        }
    };

    private void init(View view) {
        view.findViewById(R.id.closeText).setOnClickListener(closeClicked);
        view.findViewById(R.id.notNowButton).setOnClickListener(notNowClicked);
        view.findViewById(R.id.neverButton).setOnClickListener(neverClicked);
        view.findViewById(R.id.saveButton).setOnClickListener(saveClicked);
        label = (TextView) view.findViewById(R.id.rememberText);
        never = (Button) view.findViewById(R.id.neverButton);
        save = (Button) view.findViewById(R.id.saveButton);
        spinner = (Spinner) view.findViewById(R.id.rememberSpinner);
    }

    /**
     * Clearing `site` and `user` first means a second call never keeps an earlier selection.
     */
    public void load(JSONObject data) throws JSONException {
        this.data = data;
        site = null;
        user = null;

        // A missing or null url prints as an empty string in the prompt. A missing username stays
        // null, which picks the prompt without a name.
        Object url = "";
        if (data.has("url") && !data.isNull("url"))
            url = data.get("url");
        Object username = null;
        if (data.has("username") && !data.isNull("username"))
            username = data.get("username");

        // The mere presence of "id", whatever its value, picks change mode over remember mode.
        boolean edit = data.has("id");
        if (edit) {
            if (username instanceof JSONArray) {
                // The list is sorted ignoring case, so index 0 is preselected as the first
                // alphabetically. For example, ["bob","Alice"] preselects Alice before any spinner
                // event fires.
                final ArrayList<Site> usernames = toSiteList((JSONArray) username);

                site = usernames.get(0);

                ArrayAdapter<Site> arrayAdapter = new ArrayAdapter<Site>(context, android.R.layout.simple_spinner_item, usernames);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(arrayAdapter);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        site = usernames.get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                spinner.setVisibility(View.VISIBLE);
                // With several names offered in the spinner, the prompt below omits a name.
                username = null;
            } else {
                spinner.setVisibility(View.GONE);
            }
            // A single username is quoted in the prompt, e.g. for "ann" on a given url.
            if (username != null) {
                // If formatting fails, the trace is printed and the label keeps its previous text.
                try {
                    label.setText(String.format("Would you like LogMeOnce to change password for %s on %s?", "\"" + username + "\"", url));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    label.setText(String.format("Would you like LogMeOnce to change password on %s?", url));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            save.setText("Change");
            // INVISIBLE rather than GONE keeps the Never button's space, so the other buttons do
            // not move.
            never.setVisibility(View.INVISIBLE);
        } else {
            if (username instanceof JSONArray) {
                final ArrayList<String> usernames = toUserList((JSONArray) username);

                user = usernames.get(0);

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, usernames);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(arrayAdapter);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        user = usernames.get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                spinner.setVisibility(View.VISIBLE);
                username = null;
            } else {
                spinner.setVisibility(View.GONE);
            }
            if (username != null) {
                try {
                    label.setText(String.format("Would you like LogMeOnce to remember password for %s on %s?", "\"" + username + "\"", url));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    label.setText(String.format("Would you like LogMeOnce to remember password on %s?", url));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // With the key absent the button shows, with true it shows, and with false it
                // hides. A value getBoolean cannot read throws, is caught, and leaves visibility
                // unchanged.
                boolean never = !data.has("never") || data.getBoolean("never");
                this.never.setVisibility(never ? View.VISIBLE : View.INVISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Feeds the remember-mode spinner: each element is read with getString, and both sides are
     * lowercased before comparing.
     */
    private ArrayList<String> toUserList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> usernames = new ArrayList<String>();
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            usernames.add(jsonArray.getString(i));
        }
        Collections.sort(usernames, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.toLowerCase().compareTo(rhs.toLowerCase());
            }
        });
        return usernames;
    }

    /**
     * Each element must be a JSON object; entries without a readable username compare as "" and so
     * sort first.
     */
    private ArrayList<Site> toSiteList(JSONArray jsonArray) throws JSONException {
        ArrayList<Site> usernames = new ArrayList<Site>();
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            usernames.add(new Site(jsonArray.getJSONObject(i)));
        }
        Collections.sort(usernames, new Comparator<Site>() {
            @Override
            public int compare(Site lhs, Site rhs) {
                return lhs.getUsername().toLowerCase().compareTo(rhs.getUsername().toLowerCase());
            }
        });
        return usernames;
    }

    public JSONObject getData() {
        return data;
    }

    public void dismissOnUiThread() {
        // The message carries nothing; `handleMessage` dismisses on the handler's thread for any
        // message, so this may be called from another thread.
        Message m = handler.obtainMessage();
        handler.sendMessage(m);
    }

    /**
     * The result always has "ui" set to "save", "never" or "skip". Only a save adds "id" or
     * "username", and only the one `load` set. A JSONException is printed, and the listener is
     * then not called.
     */
    protected void onComplete(String ui) {
        if (completeListener != null) {
            try {
                JSONObject r = new JSONObject();
                r.put("ui", ui);
                if (ui.equals("save") && site != null)
                    r.put("id", site.getId());
                if (ui.equals("save") && user != null)
                    r.put("username", user);
                completeListener.onComplete(r);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setComplete(final CompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    /**
     * The anchor only supplies the window; the popup sits at its bottom with no offset.
     */
    public void show(View anchor) {
        super.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
