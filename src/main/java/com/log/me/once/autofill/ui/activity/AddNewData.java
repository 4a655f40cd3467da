/*
 * Screen where the user enters or confirms a username and password, which are then stored in the
 * "alldata" list kept with Paper. onCreate reads intent extras for the target URL, package name,
 * existing list index and source flag, and uses them to prefill the fields and the title. Save
 * checks that neither field is empty, then picks one of two save paths based on the "frombrowser"
 * extra, and closes the screen. Each path reads the whole stored list, adds one Credentials entry
 * either to an existing model or to a new model, and writes the whole list back.
 */
package com.log.me.once.autofill.ui.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

import com.log.me.once.R;
import com.log.me.once.autofill.models.AppsCredentialsModel;
import com.log.me.once.autofill.util.AppConstants;

public class AddNewData extends AppCompatActivity {
    EditText username, pass;
    TextView tvtitle, cancel, save;
    /**
     * When the URL contains this prefix, it names an app rather than a site, so the package name
     * is used as the identifier and the app label as the title.
     */
    private final String androidAppPrefix = "androidapp://";
    /**
     * Comes from the intent and is read only by the accessibility path, where true means the
     * credential is appended to the entry at key instead of creating a new entry.
     */
    boolean isCredsExists = false;
    String urltosave = "", pkgname = "";
    /**
     * Index into the stored list of an existing entry, or -1 when the intent gives none.
     * savecredsfromAutofill declares its own local key, so only the accessibility path reads this
     * field.
     */
    int key = -1;
    boolean fromaccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_data);
        username = findViewById(R.id.tv_username);
        pass = findViewById(R.id.tv_pass);
        tvtitle = findViewById(R.id.tv_title);
        cancel = findViewById(R.id.cancel);
        if (getIntent() != null) {
            isCredsExists = getIntent().getBooleanExtra("isCredsExists", false);
            urltosave = getIntent().getStringExtra("lasturl");
            fromaccess = getIntent().getBooleanExtra("frombrowser", false);
            if (getIntent().getStringExtra("username") != null) {
                username.setText(getIntent().getStringExtra("username"));
            }
            // A password that contains the bullet character "•", as masked text shows, is not
            // copied, so the field stays empty for the user to fill in.
            if (getIntent().getStringExtra("password") != null && !getIntent().getStringExtra("password").contains("•")) {
                pass.setText(getIntent().getStringExtra("password"));
            }
            pkgname = getIntent().getStringExtra("PACKAGENAME");
            key = getIntent().getIntExtra("key", -1);

            // With no URL, or a URL equal to the package name, the title uses the app label. For
            // example, lasturl null and PACKAGENAME "com.x" give "Save password for " plus the
            // label, or "(unknown)" if the package is not installed. The "" + prefix turns a null
            // package name into "null".
            if (urltosave == null || urltosave.equalsIgnoreCase(pkgname)) {
                tvtitle.setText("Save password for " + getappname("" + pkgname));
            } else {
                tvtitle.setText("Save password for " + urltosave);
            }
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AddNewData.this.onBackPressed();
            }
        });
        save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty. Otherwise a toast is shown and the screen stays
                // open, so nothing is written.
                if (!username.getText().toString().isEmpty() && !pass.getText().toString().isEmpty()) {
                    if (!fromaccess) {
                        savecredsfromAutofill();
                    } else {
                        savecredsfromaccessibility();
                    }
                    AddNewData.this.onBackPressed();
                } else {
                    Toast.makeText(AddNewData.this, "Please dont leave empty fields", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * For a package listed in AppConstants.getbrowsersnodes() that has a URL, matching uses the
     * URL instead of the package name. The first stored entry whose appurl matches receives the
     * new credential. If no entry matches, a new entry is appended, titled with the URL or with
     * the app label.
     */
    private void savecredsfromAutofill() {
        String pkgname = this.pkgname;
        boolean urlfound = false;

        // Paper returns the default empty ArrayList when nothing is stored yet, so the loop is
        // skipped and a new entry is created.
        List<AppsCredentialsModel> list = Paper.book().read("alldata", new ArrayList<AppsCredentialsModel>());
        if (AppConstants.getbrowsersnodes().containsKey(this.pkgname) && urltosave != null) {
            pkgname = urltosave;
            urlfound = true;
        }
        int key = -1;
        for (int i = 0; i < list.size(); i++) {
            String appurl = list.get(i).getAppurl();
            // A match is an exact case-insensitive equality, or, for browser URLs only, a suffix
            // match on a dot boundary. For example, "mail.example.com" matches a stored
            // "example.com", but "badexample.com" does not.
            if (pkgname.equalsIgnoreCase(appurl) || (urlfound && pkgname.endsWith("." + appurl))) {
                key = i;
                AppsCredentialsModel.Credentials appsCredentials = new AppsCredentialsModel.Credentials();
                appsCredentials.setUsername(username.getText().toString());
                appsCredentials.setPassword(pass.getText().toString());
                List<AppsCredentialsModel.Credentials> credentialsList = list.get(key).getCredentialsList();
                credentialsList.add(appsCredentials);
                AppsCredentialsModel model = list.get(key);
                model.setCredentialsList(credentialsList);
                // The model is changed in place. The full list is then written back, because Paper
                // stores the whole "alldata" value as a single unit.
                list.set(key, model);
                Paper.book().write("alldata", list);
                break;
            }
        }

        // key is still -1 only when no stored entry matched above.
        if (key == -1) {
            AppsCredentialsModel apps = new AppsCredentialsModel();
            if (urlfound) {
                apps.setAppurl(pkgname);
                apps.setApptitle(pkgname);
            } else {
                apps.setAppurl(this.pkgname);
                apps.setApptitle(getappname(this.pkgname));
            }
            AppsCredentialsModel.Credentials appsCredentials = new AppsCredentialsModel.Credentials();
            appsCredentials.setUsername(username.getText().toString());
            appsCredentials.setPassword(pass.getText().toString());
            List<AppsCredentialsModel.Credentials> credentialsList = new ArrayList<>();
            credentialsList.add(appsCredentials);
            apps.setCredentialsList(credentialsList);
            list.add(apps);
            Paper.book().write("alldata", list);
        }


    }

    /**
     * Relies on the isCredsExists and key extras from the intent instead of searching the list.
     * When the entry exists, the credential is appended to the entry at index key. Otherwise a new
     * entry is created whose appurl is the short form from getshorturl.
     */
    private void savecredsfromaccessibility() {
        List<AppsCredentialsModel> list = Paper.book().read("alldata", new ArrayList<AppsCredentialsModel>());


        if (!isCredsExists) {
            AppsCredentialsModel apps = new AppsCredentialsModel();
            apps.setAppurl(getshorturl());
            if (urltosave.contains(androidAppPrefix)) {
                apps.setApptitle(getappname("" + pkgname));
            } else {
                apps.setApptitle(getshorturl());
            }
            AppsCredentialsModel.Credentials appsCredentials = new AppsCredentialsModel.Credentials();
            appsCredentials.setUsername(username.getText().toString());
            appsCredentials.setPassword(pass.getText().toString());
            List<AppsCredentialsModel.Credentials> credentialsList = new ArrayList<>();
            credentialsList.add(appsCredentials);
            apps.setCredentialsList(credentialsList);
            list.add(apps);
            Paper.book().write("alldata", list);
        } else {
            AppsCredentialsModel.Credentials appsCredentials = new AppsCredentialsModel.Credentials();
            appsCredentials.setUsername(username.getText().toString());
            appsCredentials.setPassword(pass.getText().toString());
            List<AppsCredentialsModel.Credentials> credentialsList = list.get(key).getCredentialsList();
            credentialsList.add(appsCredentials);
            AppsCredentialsModel model = list.get(key);
            model.setCredentialsList(credentialsList);
            list.set(key, model);
            Paper.book().write("alldata", list);
        }
    }

    /**
     * Returns the label from PackageManager, or "(unknown)" when the package is not installed and
     * NameNotFoundException is caught.
     */
    private String getappname(String packageName) {
        ApplicationInfo ai;
        try {
            ai = getPackageManager().getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String applicationName = (String) (ai != null ? getPackageManager().getApplicationLabel(ai) : "(unknown)");
        return applicationName;
    }

    private String getshorturl() {
        if (urltosave.contains(androidAppPrefix)) {
            return pkgname;
        } else if (urltosave.contains("//")) {
            return urltosave.split("/")[2];
        } else {
            return urltosave;
        }
    }

    /**
     * Finishes directly. Both cancel and a successful save call this method to close the screen.
     */
    @Override
    public void onBackPressed() {

        finish();
    }
}
