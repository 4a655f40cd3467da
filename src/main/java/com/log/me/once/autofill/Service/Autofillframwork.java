/*
 * An Android autofill service that finds username or email, password and web-domain fields in
 * another app's view tree, offers credentials saved with Paper under "alldata" as fill
 * suggestions, and stores newly submitted credentials. Both onFillRequest and onSaveRequest take
 * the structure of the last FillContext and walk it with identifyEmailFields into a map keyed
 * "email", "password" and "url". The package name, or the page's web domain when the foreground
 * app is a key of AppConstants.getbrowsersnodes(), is then compared with each stored appurl
 * through matchesAppurl. Saving merges into the same Paper list that filling reads, and an
 * incomplete save hands off to the AddNewData activity instead.
 */
package com.log.me.once.autofill.Service;

import android.app.assist.AssistStructure;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import io.paperdb.Paper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.log.me.once.R;
import com.log.me.once.autofill.models.AppsCredentialsModel;
import com.log.me.once.autofill.ui.activity.AddNewData;
import com.log.me.once.autofill.util.AppConstants;

/**
 * Requires API 26 because AutofillService, FillResponse, Dataset and SaveInfo exist only from that
 * level. The class holds no fields, so each request is handled only from its own arguments and the
 * Paper storage.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class Autofillframwork extends AutofillService {

    //we only identify fields for email, password and web url
    //a node matches when either its input type or its id entry looks like that field
    @RequiresApi(api = Build.VERSION_CODES.O)
    void identifyEmailFields(AssistStructure.ViewNode viewNode, HashMap<String, AssistStructure.ViewNode> hm) {
        // Only nodes whose class name contains "EditText" are classified, tested in the order
        // email, password, url, so a node passing both the email and password checks is recorded
        // as email only. A later match replaces an earlier one under the same key, so the last
        // matching field in traversal order wins. An email or password node that carries a web
        // domain is also stored as the "url" node.
        if (viewNode != null) {
            if (viewNode.getClassName() != null && viewNode.getClassName().contains("EditText")) {


                if (checkemail(viewNode)) {

                    hm.put("email", viewNode);
                    if (viewNode.getWebDomain() != null && !viewNode.getWebDomain().isEmpty()) {
                        hm.put("url", viewNode);
                    }
                } else if (checkpassword(viewNode)) {

                    hm.put("password", viewNode);
                    if (viewNode.getWebDomain() != null && !viewNode.getWebDomain().isEmpty()) {
                        hm.put("url", viewNode);
                    }
                } else if (checkurl(viewNode)) {
                    hm.put("url", viewNode);
                }
            }
        }

        // Children are visited for every node, including containers that are not EditText, so
        // fields nested at any depth are found; the map passed in is the only output.
        int childcount = viewNode.getChildCount();
        for (int z = 0; z < childcount; z++) {
            identifyEmailFields(viewNode.getChildAt(z), hm);
        }
    }


    private boolean checkurl(AssistStructure.ViewNode viewNode) {
        // A node counts as a URL field only by having a non-empty web domain; its input type and
        // id are not looked at here.
        String webDomain = viewNode.getWebDomain();
        return webDomain != null && !webDomain.isEmpty();
    }


    //2 conditions are checked -> one where inputtypes are explicity defined and one where w are checking id
    private boolean checkpassword(AssistStructure.ViewNode viewNode) {
        int inputType = viewNode.getInputType();
        String idEntry = viewNode.getIdEntry();

        // For example, an EditText with id "user_pass" and a plain text input type matches through
        // the id, because isPasswordId lowercases the id before searching for "pass".
        return isPasswordInputType(inputType) || isPasswordId(idEntry);
    }


    private boolean checkemail(AssistStructure.ViewNode viewNode) {
        int inputType = viewNode.getInputType();
        String idEntry = viewNode.getIdEntry();
        // An id such as "email" combined with a plain text input type matches neither test, so
        // such a field is not treated as a username.
        return isEmailInputType(inputType) || isUsernameId(idEntry);
    }

    private boolean isUsernameId(String idEntry) {
        // Case-insensitive substring test, so an id of "loginUserName" matches; a null id never
        // matches.
        return idEntry != null && (idEntry.toLowerCase().contains("username"));
    }

    private boolean isPasswordId(String idEntry) {
        // Lowercasing first means an id such as "PassField" also matches; a null id never matches.
        return idEntry != null && (idEntry.toLowerCase().contains("pass") || idEntry.toLowerCase().contains("password"));
    }

    @Override
    public void onFillRequest(@NonNull FillRequest fillRequest, @NonNull CancellationSignal cancellationSignal, @NonNull FillCallback fillCallback) {
        RemoteViews emptyview = new RemoteViews(getPackageName(), R.layout.emptyview);
        try {

            HashMap<String, AssistStructure.ViewNode> viewNodeHashMap = new HashMap<>();

            //the last fill context holds the current screen
            List<FillContext> fillContexts = fillRequest.getFillContexts();
            // Only the structure of the last context is read, so fields from earlier screens of
            // the same session are not considered.
            AssistStructure assistStructure = fillContexts.get(fillContexts.size() - 1).getStructure();

            int viewCount = assistStructure.getWindowNodeCount();

            //never fill our own app
            if (assistStructure.getActivityComponent().getPackageName() != null && assistStructure.getActivityComponent().getPackageName().startsWith("log.me.once")) {
                return;
            }

            //we traverse the tree and add the views in the hash table
            for (int z = 0; z < viewCount; z++) {
                AssistStructure.ViewNode viewNode = assistStructure.getWindowNodeAt(z).getRootViewNode();

                identifyEmailFields(viewNode, viewNodeHashMap);
            }

            // The shared AppConstants.Go flag is set to true when this request found no field of
            // any kind and to false otherwise, so it reflects the latest request.
            if (viewNodeHashMap.size() == 0) {
                AppConstants.Go = true;
                return;
            }
            AppConstants.Go = false;
            AssistStructure.ViewNode emailnode = viewNodeHashMap.get("email");
            AssistStructure.ViewNode passnode = viewNodeHashMap.get("password");
            // A map holding only a "url" entry reaches this point; with no username or password
            // field there is nothing to fill, so a null response is sent.
            if (emailnode == null && passnode == null) {
                fillCallback.onSuccess(null);
                return;
            }

            FillResponse.Builder builder = new FillResponse.Builder();

        {
            // setHeader exists only from API 28, so the header is added only there; any exception
            // while building it is logged and the response continues without a header.
            try {
                RemoteViews headerview = new RemoteViews(getPackageName(), R.layout.emptyview_header);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    builder.setHeader(headerview);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

            // The stored list is read fresh on every request; when the key is absent the given
            // empty list is returned, so no datasets are added but SaveInfo is still attached.
            List<AppsCredentialsModel> list = Paper.book().read("alldata", new ArrayList<>());

            //in browsers the saved entry is matched by the web domain instead of the package
            String packagename = assistStructure.getActivityComponent().getPackageName();
            boolean fromWeb = false;
            if (AppConstants.getbrowsersnodes().containsKey(assistStructure.getActivityComponent().getPackageName())) {
                AssistStructure.ViewNode viewNode = viewNodeHashMap.get("url");
                if (viewNode != null) {
                    packagename = viewNode.getWebDomain();
                    fromWeb = true;
                }
            }
            try {
                // Only the first matching entry is used: once its credentials become datasets the
                // break ends the loop, so later entries with a matching appurl are not offered.
                for (int j = 0; j < list.size(); j++) {
                    boolean matched = false;
                    Log.d("autofill_password", "check1" + packagename);
                    matched = matchesAppurl(packagename, list.get(j).getAppurl(), fromWeb);
                    if (matched) {
                        Log.d("autofill_password", "check2 " + packagename);
                        for (int k = 0; k < list.get(j).getCredentialsList().size(); k++) {
                            try {
                                RemoteViews presentation =
                                        new RemoteViews(getPackageName(), R.layout.layoutautofill);

                                // Each credential gets its own RemoteViews row; for every row
                                // after the first, the view R.id.layoutmain is hidden.
                                if (k > 0) {
                                    presentation.setViewVisibility(R.id.layoutmain,
                                            View.GONE);
                                }

                                // A stored image path is decoded from disk; when decodeFile
                                // returns null the row keeps the layout's own image.
                                if (list.get(j).getCredentialsList().get(k).getImage_url() != null) {
                                    File imgFile = new File(list.get(j).getCredentialsList().get(k).getImage_url());

                                    BitmapFactory.Options options = new BitmapFactory.Options();

                                    Bitmap image = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                                    if (image != null) {
                                        presentation.setImageViewBitmap(R.id.image, image);
                                    }

                                }

                                presentation.setTextViewText(R.id.username, list.get(j).getCredentialsList().get(k).getUsername());
                                presentation.setTextViewText(R.id.pass, list.get(j).getCredentialsList().get(k).getPassword());

                                // The dataset covers whichever fields exist: only the username,
                                // only the password, or both. The same presentation is attached to
                                // each value, so the row looks the same whichever field is
                                // focused.
                                if (passnode == null) {
                                    builder.addDataset(new Dataset.Builder()
                                            .setValue(emailnode.getAutofillId(),
                                                    AutofillValue.forText(list.get(j).getCredentialsList().get(k).getUsername()), presentation)
                                            .build());
                                } else {
                                    if (emailnode == null) {
                                        builder.addDataset(new Dataset.Builder()
                                                .setValue(passnode.getAutofillId(),
                                                        AutofillValue.forText(list.get(j).getCredentialsList().get(k).getPassword()), presentation)
                                                .build());
                                    } else {
                                        builder.addDataset(new Dataset.Builder()
                                                .setValue(emailnode.getAutofillId(),
                                                        AutofillValue.forText(list.get(j).getCredentialsList().get(k).getUsername()), presentation)
                                                .setValue(passnode.getAutofillId(), AutofillValue.forText(list.get(j).getCredentialsList().get(k).getPassword()), presentation)
                                                .build());
                                    }
                                }
                            } catch (Exception e) {
                                // An exception for one credential is logged and skipped, so the
                                // remaining credentials still become datasets.
                                e.printStackTrace();
                            }


                        }

                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // SaveInfo names the ids whose values the system reports in a later save request. With
            // only a username field the type is email plus username and FLAG_DELAY_SAVE is set;
            // when a password field exists, saving is offered once all listed views become
            // invisible.
            if (passnode == null) {
                builder.setSaveInfo(new SaveInfo.Builder(
                        SaveInfo.SAVE_DATA_TYPE_EMAIL_ADDRESS | SaveInfo.SAVE_DATA_TYPE_USERNAME,
                        new AutofillId[]{emailnode.getAutofillId(), emailnode.getAutofillId()})
                        .setFlags(SaveInfo.FLAG_DELAY_SAVE)
                        .build());
            } else {
                if (emailnode == null) {
                    builder.setSaveInfo(new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_PASSWORD,
                            new AutofillId[]{passnode.getAutofillId()})
                            .setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
                            .build());
                } else {
                    builder.setSaveInfo(new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD,
                            new AutofillId[]{emailnode.getAutofillId(), passnode.getAutofillId()})
                            .setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
                            .build());
                }
            }

            fillCallback.onSuccess(builder.build());

        } catch (Exception e) {
            // Any exception not caught further in, such as from an empty fill context list, ends
            // with onFailure, so the system shows no suggestions for this request.
            Log.d("TAG", "Exception: " + e);
            fillCallback.onFailure(null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onSaveRequest(@NonNull SaveRequest saveRequest, @NonNull SaveCallback saveCallback) {

        HashMap<String, AssistStructure.ViewNode> viewNodeHashMap = new HashMap<>();

        List<FillContext> fillContexts = saveRequest.getFillContexts();
        AssistStructure assistStructure = fillContexts.get(fillContexts.size() - 1).getStructure();

        // Only the root of the first window is walked here, whereas onFillRequest walks every
        // window.
        AssistStructure.ViewNode viewNode = assistStructure.getWindowNodeAt(0).getRootViewNode();

        identifyEmailFields(viewNode, viewNodeHashMap);

        AssistStructure.ViewNode emailnode = viewNodeHashMap.get("email");
        AssistStructure.ViewNode passwordnode = viewNodeHashMap.get("password");

        List<AppsCredentialsModel> list = Paper.book().read("alldata", new ArrayList<>());
        String packagename = assistStructure.getActivityComponent().getPackageName();
        boolean fromWeb = false;
        // Same lookup-key rule as in onFillRequest, so a save from a browser page is filed under
        // the page's domain.
        if (AppConstants.getbrowsersnodes().containsKey(assistStructure.getActivityComponent().getPackageName())) {
            AssistStructure.ViewNode viewNode1 = viewNodeHashMap.get("url");
            if (viewNode1 != null) {
                packagename = viewNode1.getWebDomain();
                fromWeb = true;
            }
        }

        // When either field is missing or has no text, AddNewData is opened with empty username
        // and password, nothing is written to storage, and the save is still reported as
        // successful.
        if (emailnode == null || passwordnode == null) {
            opensaveintent(assistStructure.getActivityComponent().getPackageName(), packagename, "", "");
            saveCallback.onSuccess();
            return;
        } else {
            if (emailnode.getText() == null || passwordnode.getText() == null) {
                opensaveintent(assistStructure.getActivityComponent().getPackageName(), packagename, "", "");
                saveCallback.onSuccess();
                return;
            }

            //a masked password cannot be read, so the user completes it manually
            if (passwordnode.getText().toString().contains("\u2022")) {
                // The typed username is forwarded while the password extra is left empty.
                opensaveintent(assistStructure.getActivityComponent().getPackageName(), packagename, emailnode.getText().toString(), "");
                saveCallback.onSuccess();
                return;
            }

            // Finds the first stored entry whose appurl matches; -1 means no entry exists for this
            // app or domain.
            int result = -1;
            for (int z = 0; z < list.size(); z++) {

                if (matchesAppurl(packagename, list.get(z).getAppurl(), fromWeb)) {
                    result = z;
                    break;
                }
            }
            if (result != -1) {
                AppsCredentialsModel.Credentials credentials = new AppsCredentialsModel.Credentials();

                credentials.setUsername(emailnode.getText().toString());
                credentials.setPassword(passwordnode.getText().toString());

                List<AppsCredentialsModel.Credentials> credentialsList = list.get(result).getCredentialsList();

                boolean exists = false;
                // Usernames are compared exactly and case-sensitively; a match has its password
                // replaced rather than a second entry being added, so saving "alice" again with a
                // new password overwrites the old one.
                for (AppsCredentialsModel.Credentials c : credentialsList) {
                    if (credentials.getUsername().equals(c.getUsername())) {
                        c.setPassword(credentials.getPassword());
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    credentialsList.add(credentials);
                }

                // The updated entry is put back at its index and the whole list is written under
                // "alldata", replacing the previous stored value.
                AppsCredentialsModel appsCredentialsModel = list.get(result);
                appsCredentialsModel.setCredentialsList(credentialsList);

                list.set(result, appsCredentialsModel);

                Paper.book().write("alldata", list);


            } else {
                AppsCredentialsModel appsCredentialsModel = new AppsCredentialsModel();

                // For a web page the domain serves as both url and title; for an app the package
                // name is the url and the installed app's label, or "(unknown)", is the title.
                if (fromWeb) {
                    appsCredentialsModel.setAppurl(packagename);
                    appsCredentialsModel.setApptitle(packagename);
                } else {
                    appsCredentialsModel.setAppurl(assistStructure.getActivityComponent().getPackageName());
                    appsCredentialsModel.setApptitle(getappname(assistStructure.getActivityComponent().getPackageName()));
                }

                AppsCredentialsModel.Credentials credentials = new AppsCredentialsModel.Credentials();

                credentials.setUsername(emailnode.getText().toString());
                credentials.setPassword(passwordnode.getText().toString());

                List<AppsCredentialsModel.Credentials> credentialsList = new ArrayList<>();
                credentialsList.add(credentials);

                appsCredentialsModel.setCredentialsList(credentialsList);

                list.add(appsCredentialsModel);

                Paper.book().write("alldata", list);

            }

        }
        // Reached after either storage branch has written the list.
        saveCallback.onSuccess();

    }

    //an entry belongs to the current app when its package is the same, or for web pages
    //when the domain is the stored one or a subdomain of it
    private boolean matchesAppurl(String current, String appurl, boolean webDomain) {
        // Either value being null counts as no match, so an entry without an appurl is never
        // selected.
        if (current == null || appurl == null) {
            return false;
        }
        String stored = appurl.trim().toLowerCase();
        int scheme = stored.indexOf("://");
        if (scheme >= 0) {
            stored = stored.substring(scheme + 3);
        }
        int slash = stored.indexOf('/');
        if (slash >= 0) {
            stored = stored.substring(0, slash);
        }
        if (stored.isEmpty()) {
            return false;
        }
        String target = current.trim().toLowerCase();
        // The suffix test requires a dot boundary, so "mail.example.com" matches "example.com" but
        // "myexample.com" does not. When webDomain is false, only exact equality counts, which is
        // the case for package names.
        return target.equals(stored) || (webDomain && target.endsWith("." + stored));
    }

    private void opensaveintent(String packagename, String packagename1, String username, String pass) {

        // The activity is started from a service, which is why FLAG_ACTIVITY_NEW_TASK is set. The
        // first argument is always the foreground package, while "lasturl" carries the lookup key,
        // which may be a web domain.
        Intent i = new Intent(Autofillframwork.this, AddNewData.class);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Concatenating with an empty string turns a null package name into the text "null"
        // instead of a null extra.
        i.putExtra("PACKAGENAME", "" + packagename);
        i.putExtra("lasturl", packagename1);
        i.putExtra("username", username);
        i.putExtra("password", pass);

        startActivity(i);
    }


    private String getappname(String packagename) {
        ApplicationInfo applicationInfo = null;
        try {
            // A package that is not installed or not visible throws NameNotFoundException, which
            // is ignored here and leaves applicationInfo null.
            applicationInfo = getPackageManager().getApplicationInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // With no ApplicationInfo the title falls back to the literal "(unknown)".
        final String applicationName = (String) (applicationInfo != null ? getPackageManager().getApplicationLabel(applicationInfo) : "(unknown)");
        return applicationName;
    }


    private void toast(@NonNull CharSequence message) {
        // Uses the application context, so the toast does not depend on any activity being in
        // front.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }


    //4 cases handled for email view conditions
    private boolean isEmailInputType(int intputType) {
        // Only exact values match, either the bare variation or the text class combined with it.
        // For example, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS is 0x01 | 0x20 = 0x21
        // and matches. Any extra flag, such as TYPE_TEXT_FLAG_NO_SUGGESTIONS, changes the value,
        // and such a field then depends on the id check alone.
        return intputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || intputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                || intputType == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                || intputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
    }

    private boolean isPasswordInputType(int intputType) {
        // Uses the same exact-equality rule for the password, visible-password and web-password
        // variations. For example, 0x81 (text class with password) matches, while a numeric PIN
        // field, TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD = 0x12, does not.
        return intputType == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || intputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || intputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || intputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || intputType == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                || intputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
    }
}
