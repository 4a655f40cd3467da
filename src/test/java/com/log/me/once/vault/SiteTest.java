/*
 * Drives a site through the dashboard's add, edit, copy, reveal, delete and recent-activity paths.
 * Each test seeds the stub server through another client session, then checks both the screen and
 * the server's encrypted inputs. Some tests skip the server: shared sites are put into Config.user
 * and announced with SiteSync.broadcast, and the one-time-code test sets Config.key and
 * Config.user directly to call HOTP without logging in. siteOnServer puts the username at input 0
 * and the password at input 1, so serverValue with those indexes decrypts them.
 */
package com.log.me.once.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.activities.AddApplication2;
import com.log.me.once.activities.Dashboard;
import com.log.me.once.activities.PasswordGeneratorActivity;
import com.log.me.once.activities.RecentActivity;
import com.log.me.once.activities.SelectCloud;
import com.log.me.once.activities.Starting;
import com.log.me.once.autofill.CredentialUtils;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.HOTP;
import com.log.me.once.extension.Input;
import com.log.me.once.extension.Site;
import com.log.me.once.extension.Tools;
import com.log.me.once.extension.User;
import com.log.me.once.http.tasks.SiteSync;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.List;

import stubserver.Store;

/** A site's life on the dashboard and the server: added, copied, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1400dp")
public class SiteTest extends VaultTestSupport {

    /**
     * The password generator and the group picker are separate activities, each started for a
     * result that must be handed back to the editor.
     */
    @Test
    public void siteAddedWithGeneratorAndGroupPicker() throws Exception {
        Account a = createAccount(newEmail("add"), "123456");
        siteOnServer(a, "Alpha", "https://alpha.example/", "al", "pw");
        // The group's id is kept to compare with the group the saved site gets.
        int work = new JSONObject(otherClient(a, "/rest/groups", "name=Work&description=", "POST")).getInt("id");
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);
        tile(d, "Sites");

        d.findViewById(R.id.llBtnMenu_dashboard).performClick();
        // The add entry lives on a popup menu, so it is triggered by its item id instead of a view
        // click.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.miAddSite, 0);
        AddApplication2 add = open(waitForNextActivity(d));
        ((EditText) add.findViewById(R.id.edName)).setText("Mail box");
        ((EditText) add.findViewById(R.id.edLink)).setText("https://mail.example/");
        ((EditText) add.findViewById(R.id.edUsername)).setText("me@mail.example");

        add.findViewById(R.id.imgPassGenIcon).performClick();
        Intent toGenerator = waitForNextActivity(add);
        PasswordGeneratorActivity generator = open(toGenerator);
        // The main looper runs two seconds before txtPassword is read, so the generator's text is
        // in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String generated = ((TextView) generator.findViewById(R.id.txtPassword)).getText().toString();
        generator.findViewById(R.id.imgBack).performClick();
        // Leaving the generator with back sets the result the editor receives; the editor's
        // password must equal the generated one, which has at least 8 characters.
        returnResult(add, toGenerator, generator);
        assertTrue(generated.length() >= 8);
        assertEquals(generated, ((EditText) add.findViewById(R.id.edPassword)).getText().toString());

        add.findViewById(R.id.edGroup).performClick();
        Intent toGroups = waitForNextActivity(add);
        SelectCloud groups = open(toGroups);
        tapItem(groups.findViewById(R.id.lvcloud), "Work");
        returnResult(add, toGroups, groups);
        // The editor shows the chosen group's name, while the server receives its id.
        assertEquals("Work", ((EditText) add.findViewById(R.id.edGroup)).getText().toString());

        add.findViewById(R.id.btnSave).performClick();
        waitUntil("the saved site", add::isFinishing);
        // Looked up by this account's id and name; input 0 must decrypt to the username and input
        // 1 to the generated password.
        Store.Site saved = serverSite(a, "Mail box");
        assertNotNull(saved);
        assertEquals("https://mail.example/", saved.url);
        assertEquals(Integer.valueOf(work), saved.group);
        assertEquals("me@mail.example", serverValue(a, saved, 0));
        assertEquals(generated, serverValue(a, saved, 1));

        // The host is paused and resumed so the dashboard reloads and lists the new site.
        resume(starting);
        assertTrue(visibleText(starting).toString(), visibleText(starting).contains("Mail box"));
    }

    /**
     * Seeds two sites: Alpha with an extra one-time-code input at index 2 holding the encrypted
     * TOTP_SECRET, plus an encrypted note; and Keyed, which holds only an encrypted passkey and no
     * username or password.
     */
    @Test
    public void siteEditedWithReadOnlyNoteLiveCodeAndPasskeyView() throws Exception {
        Account a = createAccount(newEmail("edit"), "123456");
        siteOnServer(a, "Alpha", "https://alpha.example/", "al", "old-pw",
                "&inputs[2][flags]=32&inputs[2][type]=text&inputs[2][name]=otp&inputs[2][value]=" + enc(Tools.encrypt(TOTP_SECRET, a.key))
                        + "&note=" + enc(Tools.encrypt("PIN is 4321", a.key)));
        // An EC key pair supplies a real encoded private key; the credential and user ids are
        // short fixed byte arrays, Base64-encoded by CredentialUtils.
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        JSONObject passkey = new JSONObject().put("credentialId", CredentialUtils.INSTANCE.b64Encode(new byte[]{1, 2, 3}))
                .put("rpId", "keyed.example").put("rpName", "Keyed").put("userId", CredentialUtils.INSTANCE.b64Encode(new byte[]{4}))
                .put("userName", "pk-user").put("created", "2024-01-02T03:04:05Z")
                .put("privateKey", CredentialUtils.INSTANCE.b64Encode(keys.getPrivate().getEncoded()));
        // The passkey object is wrapped under a passkey key, encrypted with the master key and
        // sent in the encrypted field, alongside passkey=true and the relying party's domain.
        siteOnServer(a, "Keyed", "https://keyed.example/", "", "", "&passkey=true&domain=keyed.example&encrypted="
                + enc(Tools.encrypt(new JSONObject().put("passkey", passkey).toString(), a.key)));
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);
        tile(d, "Sites");

        tapSite(d, "Alpha");
        choose("Edit");
        AddApplication2 edit = open(waitForNextActivity(d));
        EditText note = edit.findViewById(R.id.edNote);
        // The note is decrypted after the editor opens, so the test polls until it shows.
        waitUntil("the note", () -> note.getText().toString().equals("PIN is 4321"));
        assertFalse("ads are on: the note is read-only", note.isEnabled());
        // The editor shows the code with spaces; they are removed before it is compared with the
        // code for the current 30-second step.
        String code = ((EditText) edit.findViewById(R.id.edTotp)).getText().toString().replace(" ", "");
        assertEquals(totpNow(), code);

        ((EditText) edit.findViewById(R.id.edName)).setText("Alpha bank");
        ((EditText) edit.findViewById(R.id.edPassword)).setText("new-pw");
        // Only the name and password change; the save must keep the one-time key at index 2 and
        // the note, which the server stores in its notes map, linked to the site's id.
        edit.findViewById(R.id.btnSave).performClick();
        waitUntil("the saved site", edit::isFinishing);
        Store.Site saved = serverSite(a, "Alpha bank");
        assertEquals("new-pw", serverValue(a, saved, 1));
        assertEquals(TOTP_SECRET, serverValue(a, saved, 2));
        synchronized (server.state()) {
            assertTrue(server.state().notes.values().stream().anyMatch(n -> n.site != null && n.site == saved.id));
        }
        resume(starting);
        assertTrue(visibleText(starting).contains("Alpha bank"));

        // A passkey site opens with the passkey section shown and the password section gone. The
        // username comes from the passkey's userName, and the passkey field includes the year of
        // the creation time.
        tapSite(d, "Keyed");
        choose("Edit");
        AddApplication2 keyed = open(waitForNextActivity(d));
        assertEquals(View.VISIBLE, keyed.findViewById(R.id.passkey_layout).getVisibility());
        assertEquals(View.GONE, keyed.findViewById(R.id.password_layout).getVisibility());
        assertEquals("pk-user", ((EditText) keyed.findViewById(R.id.edUsername)).getText().toString());
        assertTrue(((EditText) keyed.findViewById(R.id.edPasskey)).getText().toString().contains("2024"));
    }

    /**
     * Each action is chosen from a newly opened menu. The clipboard must hold the decrypted
     * username and password, the full URL with its path, and the current one-time code.
     */
    @Test
    public void siteMenuCopiesAndReveals() throws Exception {
        Account a = createAccount(newEmail("copy"), "123456");
        siteOnServer(a, "Alpha", "https://alpha.example/login", "al", "pw-alpha",
                "&inputs[2][flags]=32&inputs[2][type]=text&inputs[2][name]=otp&inputs[2][value]=" + enc(Tools.encrypt(TOTP_SECRET, a.key)));
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);
        tile(d, "Sites");
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);

        tapSite(d, "Alpha");
        choose("Copy username");
        assertEquals("al", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tapSite(d, "Alpha");
        choose("Copy password");
        assertEquals("pw-alpha", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tapSite(d, "Alpha");
        choose("Copy URL");
        assertEquals("https://alpha.example/login", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tapSite(d, "Alpha");
        choose("Copy one-time code");
        assertEquals(totpNow(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tapSite(d, "Alpha");
        choose("Show password");
        // The reveal dialog's texts are collected by walking its views; they must include the
        // heading and the decrypted password.
        assertTrue(dialogText().containsAll(List.of("Your password", "pw-alpha")));
    }

    /**
     * Covers both delete paths: the menu entry, where no confirmation is answered, and the
     * editor's delete button, which needs its dialog confirmed.
     */
    @Test
    public void siteDeletedFromTheMenuAndFromTheEditor() throws Exception {
        Account a = createAccount(newEmail("del"), "123456");
        int alpha = siteOnServer(a, "Alpha", "https://alpha.example/", "al", "pw");
        int beta = siteOnServer(a, "Beta", "https://beta.example/", "be", "pw");
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);
        tile(d, "Sites");

        tapSite(d, "Alpha");
        choose("Delete");
        // The server deletion and the dashboard refresh are awaited separately, then the latest
        // dialog must carry the success message.
        waitUntil("the deletion", () -> serverSite(alpha) == null);
        waitUntil("the dashboard", () -> !visibleText(starting).contains("Alpha"));
        assertTrue(dialogText().contains("Site deleted successfully."));

        tapSite(d, "Beta");
        choose("Edit");
        AddApplication2 edit = open(waitForNextActivity(d));
        edit.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the deletion", edit::isFinishing);
        assertNull(serverSite(beta));
        resume(starting);
        assertFalse(visibleText(starting).contains("Beta"));
        // With both sites gone, the dashboard's count reads zero.
        assertTrue(visibleText(starting).contains("Total sites: 0"));

        // The next login shows the vault as the server holds it.
        logout(d);
        // A fresh login after logout must also show an empty vault, so the deleted sites do not
        // return from the server.
        assertTrue(visibleText(loginToVault(a)).contains("Total sites: 0"));
    }

    /**
     * Opening a site in the editor and leaving with back records it in Recent; the Recent entry
     * reopens the editor filled with the site's decrypted name and username.
     */
    @Test
    public void siteOpenedInTheEditorIsInRecentActivityAndReopens() throws Exception {
        Account a = createAccount(newEmail("recent"), "123456");
        siteOnServer(a, "Alpha", "https://alpha.example/", "al", "pw");
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);
        tile(d, "Sites");
        tapSite(d, "Alpha");
        choose("Edit");
        AddApplication2 edit = open(waitForNextActivity(d));
        edit.findViewById(R.id.imgBack).performClick();
        assertTrue(edit.isFinishing());
        resume(starting);

        d.findViewById(R.id.btndetailview).performClick();
        tile(d, "Recent");
        // The Recent tile makes RecentActivity the host's current tab, and its list entry starts
        // the editor as a new activity.
        RecentActivity recent = tab(starting);
        tapItem(recent.findViewById(R.id.lv_recent_activity), "Alpha");
        AddApplication2 reopened = open(waitForNextActivity(recent));
        assertEquals("Alpha", ((EditText) reopened.findViewById(R.id.edName)).getText().toString());
        assertEquals("al", ((EditText) reopened.findViewById(R.id.edUsername)).getText().toString());
    }

    /** A site another user shares, with the privileges the share grants (2 reveal, 4 edit, 64 note). */
    static Site shared(Account a, int id, String name, int privileges) throws Exception {
        // The inputs are encrypted with this account's key, as own sites are, so the app can
        // decrypt whatever the privileges let it show.
        JSONObject login = new JSONObject().put("type", 1).put("url", "https://shared.example/").put("inputs", new JSONArray()
                .put(new JSONObject().put("flags", 3).put("type", "text").put("value", Tools.encrypt("sharer", a.key)))
                .put(new JSONObject().put("flags", 5).put("type", "password").put("value", Tools.encrypt("shared-pw", a.key))));
        // The site is built straight from JSON, never stored on the server.
        return new Site(new JSONObject().put("id", id).put("name", name).put("user", 4242).put("privileges", privileges).put("login", login));
    }

    @Test
    public void sharedSitesOfferWhatTheirPermissionsAllow() throws Exception {
        Account a = createAccount(newEmail("perm"), "123456");
        siteOnServer(a, "Own", "https://own.example/", "me", "pw");
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);
        tile(d, "Sites");
        // Both shared sites go into Config.user's sites, and the broadcast has the dashboard show
        // them without any server request.
        Config.user.sites.replace(shared(a, 990001, "Look only", 0), context());
        Config.user.sites.replace(shared(a, 990002, "Reveal", 2), context());
        SiteSync.broadcast(context());
        settle();

        tapSite(d, "Look only");
        List<String> menu = dialogText();
        assertTrue(menu.toString(), menu.containsAll(List.of("Copy URL", "Edit", "Remove share")));
        // With privileges 0 the menu still offers Copy URL, Edit and Remove share, but no entry
        // that copies or shows the username or password.
        assertFalse(menu.contains("Copy username") || menu.contains("Copy password") || menu.contains("Show password"));
        // The menu is dismissed so that the next tap's dialog is the latest one.
        ShadowDialog.getLatestDialog().dismiss();

        tapSite(d, "Reveal");
        assertTrue(dialogText().containsAll(List.of("Copy username", "Copy password", "Show password")));
        ShadowDialog.getLatestDialog().dismiss();

        tapSite(d, "Own");
        // An own site offers Delete, whereas the no-privilege shared site offered Remove share.
        assertTrue(dialogText().contains("Delete"));
    }

    /**
     * Saving with a link and a password but no name must show a toast, keep the editor open and
     * leave the server with no site for this account.
     */
    @Test
    public void anEmptySiteNameIsRefused() throws Exception {
        Account a = createAccount(newEmail("noname"), "123456");
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);
        d.findViewById(R.id.llBtnMenu_dashboard).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.miAddSite, 0);
        AddApplication2 add = open(waitForNextActivity(d));
        ((EditText) add.findViewById(R.id.edLink)).setText("https://nameless.example/");
        ((EditText) add.findViewById(R.id.edPassword)).setText("pw");
        add.findViewById(R.id.btnSave).performClick();
        waitUntil("the answer", () -> true);
        assertEquals("Please enter the site name", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        synchronized (server.state()) {
            assertTrue(server.state().sites.values().stream().noneMatch(s -> s.userId == a.id));
        }
    }

    @Test
    public void oneTimeCodesFollowRfc4226AndTheSitesBase32Key() throws Exception {
        // RFC 4226's test vectors for counters 0 to 9, using its 20-byte ASCII key and 6 digits.
        String[] rfc4226 = {"755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489"};
        for (int count = 0; count < rfc4226.length; count++)
            assertEquals(rfc4226[count], HOTP.generateOTP("12345678901234567890".getBytes(), count, 6));

        // A site's key is Base32 in any case, with spaces; the code is that of the current 30-second step.
        Account a = createAccount(newEmail("totp"), "123456");
        // Config.key and a user with this account's id are set directly instead of logging in, so
        // the site's encrypted key can be decrypted.
        Config.key = a.key;
        Config.user = new User(new JSONObject().put("id", a.id));
        Site site = new Site();
        // The key is TOTP_SECRET in lower case, split into groups of four, so matching totpNow
        // shows that case and spaces are ignored.
        site.login.inputs.add(new Input(Input.TOTP, Tools.encrypt("gezd gnbv gy3t qojq gezd gnbv gy3t qojq", a.key)));
        assertEquals(totpNow(), HOTP.gen(site));
        // A key that is not Base32 gives no code.
        site.login.inputs.get(0).setValue(Tools.encrypt("not base32!", a.key));
        // A value that is not Base32 gives an empty string rather than an exception.
        assertEquals("", HOTP.gen(site));
    }
}
