package com.log.me.once.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ICancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IAutoFillService;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.credentials.provider.CallingAppInfo;

import com.log.me.once.AppTestSupport;
import com.log.me.once.R;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Input;
import com.log.me.once.extension.Site;
import com.log.me.once.extension.Tools;
import com.log.me.once.fcm.GCMIntentService;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LockoutHandler;
import com.log.me.once.http.tasks.SiteUpdate;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;

import stubserver.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The system's side of autofill and Credential Manager for the tests: another app's login screen,
 * the assist structure the framework takes from it, the service called through its binder, the
 * chosen dataset put into the views, and a pending intent started with the extras the system adds.
 */
abstract class AutofillTestSupport extends AppTestSupport {
    static final String SHOP = "com.example.shop";

    /** Another app's login screen; the test builds its fields (hints, input types, a web domain). */
    public static class OtherApp extends Activity {
        static Consumer<OtherApp> layout;
        final List<EditText> fields = new ArrayList<>();
        LinearLayout root;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            layout.accept(this);
            setContentView(root);
        }

        EditText field(String hint, int inputType, String... autofillHints) {
            EditText field = new EditText(this);
            field.setHint(hint);
            field.setInputType(inputType);
            if (autofillHints.length > 0)
                field.setAutofillHints(autofillHints);
            fields.add(field);
            root.addView(field);
            return field;
        }

        /** A web page's content holding a login form on the given domain, as a browser reports it. */
        void page(String domain) {
            View content = new View(this) {
                @Override
                public void onProvideAutofillStructure(ViewStructure structure, int flags) {
                    super.onProvideAutofillStructure(structure, flags);
                    structure.setWebDomain(domain);
                }
            };
            content.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
            root.addView(content);
        }

        EditText field(int i) {
            return fields.get(i);
        }
    }

    static final int TEXT = InputType.TYPE_CLASS_TEXT;
    static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    /** A login screen with a user name and a password field. */
    static OtherApp loginScreen() {
        return otherApp(app -> {
            app.field("User name", TEXT);
            app.field("Password", PASSWORD);
        });
    }

    static OtherApp otherApp(Consumer<OtherApp> layout) {
        OtherApp.layout = layout;
        return Robolectric.buildActivity(OtherApp.class).setup().get();
    }

    /** The structure the framework takes from the app's window, under the app's package. */
    static AssistStructure structure(Activity app, String packageName) {
        AssistStructure structure = new AssistStructure(app, true, 0);
        structure.setActivityComponent(new ComponentName(packageName, packageName + ".Login"));
        return structure;
    }

    static IAutoFillService bindAutofill() throws Exception {
        AutofillService service = Robolectric.buildService(AutofillService.class).create().get();
        IAutoFillService binder = IAutoFillService.Stub.asInterface(
                service.onBind(new Intent(android.service.autofill.AutofillService.SERVICE_INTERFACE)));
        binder.onConnectedStateChanged(true);
        return binder;
    }

    /** A fill request for the focused field of the last screen, answered as the framework gets it. */
    static FillResponse fill(AutofillId focused, AssistStructure... screens) throws Exception {
        List<FillContext> contexts = new ArrayList<>();
        for (AssistStructure screen : screens)
            contexts.add(new FillContext(contexts.size() + 1, screen, focused));
        FillResponse[] response = new FillResponse[1];
        boolean[] answered = new boolean[1];
        bindAutofill().onFillRequest(new FillRequest(contexts.size(), contexts, new ArrayList<>(), null, 0, null, null),
                new IFillCallback.Stub() {
                    @Override
                    public void onCancellable(ICancellationSignal cancellation) {
                    }

                    @Override
                    public void onSuccess(FillResponse fillResponse) {
                        response[0] = fillResponse;
                        answered[0] = true;
                    }

                    @Override
                    public void onFailure(int requestId, CharSequence message) {
                        answered[0] = true;
                    }
                });
        waitUntil("the fill response", () -> answered[0]);
        return response[0];
    }

    /** What onSaveRequest answered: "ok", "ok+intent" (an activity to start) or the failure text. */
    static class SaveResult {
        String answer;
        IntentSender intentSender;
    }

    static SaveResult save(AssistStructure... screens) throws Exception {
        ArrayList<FillContext> contexts = new ArrayList<>();
        for (AssistStructure screen : screens)
            contexts.add(new FillContext(contexts.size() + 1, screen, screen.getWindowNodeAt(0).getRootViewNode().getAutofillId()));
        SaveResult result = new SaveResult();
        bindAutofill().onSaveRequest(new SaveRequest(contexts, null, null), new ISaveCallback.Stub() {
            @Override
            public void onSuccess(IntentSender intentSender) {
                result.intentSender = intentSender;
                result.answer = intentSender != null ? "ok+intent" : "ok";
            }

            @Override
            public void onFailure(CharSequence message) {
                result.answer = message.toString();
            }
        });
        waitUntil("the save answer", () -> result.answer != null);
        return result;
    }

    /** The chosen dataset put into the app's views, as the framework fills them. */
    static void apply(Dataset dataset, OtherApp app) {
        for (int i = 0; i < dataset.getFieldIds().size(); i++)
            for (EditText field : app.fields)
                if (field.getAutofillId().equals(dataset.getFieldIds().get(i)))
                    field.autofill(dataset.getFieldValues().get(i));
    }

    static String shownText(android.widget.RemoteViews views, int id) {
        View shown = views.apply(context(), new LinearLayout(context()));
        return ((android.widget.TextView) shown.findViewById(id)).getText().toString();
    }

    static PendingIntent pendingIntent(IntentSender sender) {
        return ((RoboIntentSender) sender).getPendingIntent();
    }

    /**
     * Starts the activity of a pending intent the way the system does once the user picks the
     * entry: its intent resolved, with the extras the system fills in. An activity that finishes in
     * onCreate is not started further.
     */
    static <T extends Activity> T startPending(PendingIntent pending, Consumer<Intent> fillIn) {
        Intent intent = new Intent(shadowOf(pending).getSavedIntent());
        if (intent.getComponent() == null) {
            ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("no activity handles " + intent.getAction(), info);
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        fillIn.accept(intent);
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
            if (!controller.get().isFinishing())
                controller.start().postCreate(null).resume().visible();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types the PIN on the lock screen's pad. */
    static void typePin(Activity lockScreen, String pin) {
        int[] keys = {R.id.txtZero, R.id.txtOne, R.id.txtTwo, R.id.txtThree, R.id.txtFour, R.id.txtFive,
                R.id.txtSix, R.id.txtSeven, R.id.txtEight, R.id.txtNine};
        for (char digit : pin.toCharArray())
            lockScreen.findViewById(keys[digit - '0']).performClick();
    }

    static Intent resultOf(Activity activity) {
        waitUntil("the screen to finish", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /** A calling app as the Credential Manager describes it: package and signing certificate. */
    static CallingAppInfo caller(String packageName) {
        return new CallingAppInfo(packageName, signingInfo(packageName));
    }

    static SigningInfo signingInfo(String packageName) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(("certificate of " + packageName).getBytes())});
        return info;
    }

    @Before
    public void noOneSignedIn() {
        Config.user = null;
        Config.loaded = false;
        Config.key = null;
        GlobalApplication.AUTHTOKEN = "";
        LockoutHandler.LockOnTime = 0;
        LockoutHandler.LockOnExit = false;
        LockoutHandler.LockInProgress = false;
        LockoutHandler.LockWasSkipped = false;
        GCMIntentService.notification_type = null;
    }

    /** The tab host's intent the last sign-in opened. */
    static Intent vault;

    /** A new account, signed in on the login screen with its PIN; lock settings go in first. */
    static Account signIn(String name, Consumer<Account> settings) throws Exception {
        Account account = createAccount(newEmail(name), "123456");
        settings.accept(account);
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_screen_pin)).setText(account.pin);
        login.findViewById(R.id.login_screen_login).performClick();
        vault = waitForNextActivity(login);
        return account;
    }

    static Account signIn(String name) throws Exception {
        return signIn(name, a -> { });
    }

    /** A login saved in the vault the way the site editor saves it; the stored site comes back. */
    static Site saveSite(String name, String url, String username, String password) {
        Site site = new Site();
        site.setName(name);
        site.login.setUrl(url);
        site.login.inputs.add(new Input(Input.Username, username));
        site.login.inputs.add(new Input(Input.Password, password));
        SiteUpdate update = new SiteUpdate(site, context());
        update.execute();
        waitUntil("the site to be saved", () -> update.getStatus() == AsyncTask.Status.FINISHED);
        return Config.user.sites.stream().filter(s -> name.equals(s.getName())).findFirst().get();
    }

    /** An app installed on the device, with the label the launcher shows. */
    static void installApp(String packageName, String label) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.name = label;
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /** The account's site with this name once the server holds it. */
    static Store.Site waitForServerSite(Account account, String name) {
        Store.Site[] found = new Store.Site[1];
        waitUntil("the site " + name + " on the server", () -> {
            synchronized (server.state()) {
                found[0] = server.state().sites.values().stream()
                        .filter(s -> s.userId == account.id && name.equals(s.name)).findFirst().orElse(null);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The server's record of a login to the site (POST /rest/events/login). */
    static void waitForLoginEvent(int siteId) {
        waitUntil("the login event on the server", () -> {
            synchronized (server.state()) {
                return server.state().sites.get(siteId).time > 0;
            }
        });
    }

    /** The account's site once the server holds it and the app's vault has taken the server's answer. */
    static Store.Site waitForVaultSite(Account account, String name) {
        Store.Site site = waitForServerSite(account, name);
        waitUntil("the site " + name + " in the vault", () -> Config.user.sites.getById(site.id) != null);
        return site;
    }

    /** The plain value of the server site's input with this flag, decrypted with the account's key. */
    static String serverInput(Account account, Store.Site site, int flag) throws Exception {
        synchronized (server.state()) {
            for (com.google.gson.JsonObject input : site.inputs)
                if ((input.get("flags").getAsInt() & flag) == flag)
                    return Tools.decrypt(input.get("value").getAsString(), account.key);
        }
        return null;
    }
}
