/*
 * Tests the screens that turn autofill and the Credential Manager provider on and off. The
 * AutofillManager's system service is replaced by a proxy driven by the static autofillEnabled
 * flag. Tests set that flag to play the user's choice in system settings and read it back to see
 * what the app asked the system to do. One test goes from the redirect activity to the autofill
 * screen, the system's picker, the toggle and the credential settings. The other signs in, opens
 * the vault and waits for the one-time Credential Manager offer.
 */
package com.log.me.once.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;
import android.view.autofill.AutofillManager;
import android.view.autofill.IAutoFillManager;

import androidx.appcompat.widget.SwitchCompat;

import com.android.internal.os.IResultReceiver;
import com.log.me.once.R;
import com.log.me.once.autofill.ui.CredentialDialog;
import com.log.me.once.autofill.ui.MainActivityAuttofill;
import com.log.me.once.autofill.ui.SettingsRedirectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

/** Turning autofill and the Credential Manager provider on and off. */
@RunWith(RobolectricTestRunner.class)
public class AutofillSettingsTest extends AutofillTestSupport {
    /** The system's autofill setting for this app, answering the AutofillManager as the system does. */
    static boolean autofillEnabled;

    /**
     * Swaps the manager's private mService for a dynamic proxy. isServiceEnabled answers through
     * the result receiver in its third argument with 1 or 0 from autofillEnabled,
     * disableOwnedAutofillServices clears the flag, and every call returns null. It has to run
     * before the activity is set up, because the screen asks for the state while it starts.
     */
    static void systemAutofillSetting(Activity activity) throws Exception {
        AutofillManager manager = activity.getSystemService(AutofillManager.class);
        Field service = AutofillManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(manager, Proxy.newProxyInstance(IAutoFillManager.class.getClassLoader(), new Class<?>[]{IAutoFillManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("isServiceEnabled"))
                        ((IResultReceiver) args[2]).send(autofillEnabled ? 1 : 0, null);
                    else if (method.getName().equals("disableOwnedAutofillServices"))
                        autofillEnabled = false;
                    return null;
                }));
    }

    /** The autofill screen asks the system to make this app the autofill service, and turns it off again. */
    @Test
    public void autofillIsTurnedOnThroughTheSystemAndOff() throws Exception {
        // The redirect activity only starts the autofill screen and finishes itself.
        SettingsRedirectActivity redirect = Robolectric.buildActivity(SettingsRedirectActivity.class).setup().get();
        Intent screen = shadowOf(redirect).getNextStartedActivity();
        assertTrue(redirect.isFinishing());
        autofillEnabled = false;
        ActivityController<MainActivityAuttofill> controller = Robolectric.buildActivity(MainActivityAuttofill.class, screen);
        // The proxy is installed on the unstarted activity so its first check already sees the
        // system setting as off.
        systemAutofillSetting(controller.get());
        MainActivityAuttofill settings = controller.setup().get();
        SwitchCompat toggle = settings.findViewById(R.id.scAutofill);
        assertFalse(toggle.isChecked());

        settings.findViewById(R.id.txtLable).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, picker.getAction());
        // The picker request names this app's package as its data, as the system's
        // set-autofill-service request expects.
        assertEquals("package:log.me.once", picker.getDataString());
        // The system's list holds the app's one autofill service; the old local one stays undeclared.
        List<ResolveInfo> services = context().getPackageManager().queryIntentServices(
                new Intent(android.service.autofill.AutofillService.SERVICE_INTERFACE), 0);
        // Exactly one service answers the autofill service interface, and it is this app's
        // AutofillService.
        assertEquals(1, services.size());
        assertEquals(AutofillService.class.getName(), services.get(0).serviceInfo.name);
        autofillEnabled = true; // the user picks this app in the system's list
        // Delivering the picker's result makes the screen check the setting again and show the
        // toggle as on.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, null);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        // Turning the toggle off asks the system to disable the app's autofill service and starts
        // no activity.
        assertFalse(autofillEnabled);
        assertEquals(null, shadowOf(settings).getNextStartedActivity());

        settings.findViewById(R.id.txtSettings).performClick();
        // The settings link opens the system's credential provider settings.
        assertEquals("android.settings.CREDENTIAL_PROVIDER", shadowOf(settings).getNextStartedActivity().getAction());
    }

    /** After the first login the app offers once to become a Credential Manager provider. */
    @Test
    public void credentialDialogIsOfferedOnceAfterLogin() throws Exception {
        // A phone without a fingerprint: no biometric pairing is offered first.
        ((ShadowBiometricManager) Shadow.extract(context().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        Account account = signIn("dialog");
        // Opening the vault after sign-in is what triggers the offer.
        Activity tabs = open(vault);
        // With ads on, the interstitial comes first; the user closes it.
        waitUntil("the interstitial or the offer", () -> ShadowDialog.getLatestDialog() instanceof CredentialDialog
                || ShadowDialog.getLatestDialog().getClass() == Dialog.class);
        // Only the plain interstitial dialog is dismissed; the offer is left showing.
        if (!(ShadowDialog.getLatestDialog() instanceof CredentialDialog))
            ShadowDialog.getLatestDialog().dismiss();
        waitUntil("the Credential Manager offer", () -> ShadowDialog.getLatestDialog() instanceof CredentialDialog);
        Dialog offer = ShadowDialog.getLatestDialog();
        // The preference is set once the offer has been shown, and it keeps the offer from showing
        // again.
        assertTrue(account.prefs().getBoolean("credentialsDialogShowed", false));

        offer.findViewById(R.id.btn_ok).performClick();
        assertFalse(offer.isShowing());
        Activity dashboard = ((TabActivity) tabs).getLocalActivityManager().getCurrentActivity();
        // The OK button closes the dialog, and the dashboard, the tab host's current activity,
        // opens the credential provider settings.
        assertEquals("android.settings.CREDENTIAL_PROVIDER", shadowOf(dashboard).getNextStartedActivity().getAction());
    }
}
