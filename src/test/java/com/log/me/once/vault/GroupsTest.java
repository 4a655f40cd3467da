/*
 * Tests the vault's groups against the stub server. Each test seeds groups and sites through a
 * separate client session, logs in with the PIN, taps through the dashboard and group screens, and
 * then checks the server's store or the text on screen. One groupOnServer overload creates a group
 * over REST and returns its id. The other reads the server's state under its lock and reports
 * whether a named group exists.
 */
package com.log.me.once.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.log.me.once.R;
import com.log.me.once.activities.AddApplication2;
import com.log.me.once.activities.AddCloud2;
import com.log.me.once.activities.Dashboard;
import com.log.me.once.activities.NestedFoldersActivity;
import com.log.me.once.activities.SelectCloud;
import com.log.me.once.activities.Starting;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Groups (folders): browsing them, creating them, moving a site into one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class GroupsTest extends VaultTestSupport {

    /**
     * Creates the group as the user's other client would, with an empty description, URL-encoding
     * the name for the form body, and returns the id from the JSON answer.
     */
    static int groupOnServer(Account a, String name) throws Exception {
        return new JSONObject(otherClient(a, "/rest/groups", "name=" + enc(name) + "&description=", "POST")).getInt("id");
    }

    /**
     * Returns true when the presence of a group owned by this account and named exactly so matches
     * the expected flag, so waitUntil can poll it.
     */
    static boolean groupOnServer(Account a, String name, boolean exists) {
        synchronized (server.state()) {
            return server.state().groups.values().stream().anyMatch(g -> g.userId == a.id && name.equals(g.name)) == exists;
        }
    }

    @Test
    public void groupScreenShowsGroupsAndTheirSites() throws Exception {
        Account a = createAccount(newEmail("groups"), "123456");
        int work = groupOnServer(a, "Work");
        siteOnServer(a, "Alpha", "https://alpha.example/", "al", "pw-alpha", "&group=" + work);
        siteOnServer(a, "Beta", "https://beta.example/", "be", "pw-beta");
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);

        d.findViewById(R.id.group).performClick();
        NestedFoldersActivity groups = tab(starting);
        settle();
        // The visible texts are joined with | in view order, so the check asserts both order and
        // adjacency: each group name is followed by its site count, and Beta, filed in no group,
        // is counted under Favorites.
        String shown = String.join("|", visibleText(starting));
        assertTrue(shown, shown.contains("Favorites|1|Work|1"));
        tapItem(groups.findViewById(R.id.grid_nested_folders), "Work");
        assertTrue(visibleText(starting).contains("Alpha"));
        assertTrue(visibleText(starting).contains("Total Apps in Work : 1"));

        // A site inside a group opens the same action menu as on the dashboard; the clipboard must
        // hold the decrypted password, not the ciphertext the server stores.
        tapItem(groups.findViewById(R.id.grid_nested_Group_sites), "Alpha");
        choose("Copy password");
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pw-alpha", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void groupsCreatedFromTheDashboardAndFromTheGroupScreen() throws Exception {
        Account a = createAccount(newEmail("newgroup"), "123456");
        siteOnServer(a, "Alpha", "https://alpha.example/", "al", "pw");
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);

        // The dashboard's folder view: "+", a group, named in a dialog.
        tile(d, "Sites");
        d.findViewById(R.id.listLayout).performClick();
        d.findViewById(R.id.folderLayout).performClick();
        d.findViewById(R.id.imgAdd).performClick();
        choose("Group");
        // The naming dialog is found by its fragment tag; if it is not showing, the cast or
        // getView fails the test.
        DialogFragment dialog = (DialogFragment) d.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getView().findViewById(R.id.edCloudName)).setText("Travel");
        dialog.getView().findViewById(R.id.ll_save).performClick();
        // The group must first be on the server; the folder view is then polled, settling the
        // looper on each try, because the screen can update after the server does.
        waitUntil("the group", () -> groupOnServer(a, "Travel", true));
        waitUntil("the folder", () -> {
            settle();
            return visibleText(starting).contains("Travel");
        });

        // The group screen: "+", a group, named on the add-group screen (tab 11).
        d.findViewById(R.id.group).performClick();
        NestedFoldersActivity groups = tab(starting);
        groups.findViewById(R.id.imgAdd).performClick();
        choose("Group");
        // From the group screen, Group opens an add-group screen as a tab of the host rather than
        // a dialog, so its fields are read from that activity.
        AddCloud2 add = tab(starting);
        ((EditText) add.findViewById(R.id.edCloudName)).setText("Bills");
        add.findViewById(R.id.btn_edit).performClick();
        waitUntil("the group", () -> groupOnServer(a, "Bills", true));
        // The host must return to the same group screen instance, compared by identity, before its
        // text is read.
        waitUntil("the group screen", () -> starting.getCurrentActivity() == groups);
        settle();
        assertTrue(visibleText(starting).containsAll(List.of("Travel", "Bills")));
    }

    @Test
    public void siteMovedToAnotherGroup() throws Exception {
        Account a = createAccount(newEmail("move"), "123456");
        int trips = groupOnServer(a, "Trips");
        int alpha = siteOnServer(a, "Alpha", "https://alpha.example/", "al", "pw");
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);
        tile(d, "Sites");

        tapSite(d, "Alpha");
        choose("Edit");
        AddApplication2 edit = open(waitForNextActivity(d));
        assertEquals("Favorites", ((EditText) edit.findViewById(R.id.edGroup)).getText().toString());
        edit.findViewById(R.id.edGroup).performClick();
        // Robolectric does not deliver activity results by itself, so the intent is kept for
        // returnResult to hand the picker's choice back to the editor.
        Intent toGroups = waitForNextActivity(edit);
        SelectCloud picker = open(toGroups);
        tapItem(picker.findViewById(R.id.lvcloud), "Trips");
        returnResult(edit, toGroups, picker);
        edit.findViewById(R.id.btnSave).performClick();
        // The stored group may be null before the move, so equals is called on the expected id,
        // which gives false instead of a NullPointerException.
        waitUntil("the move", () -> Integer.valueOf(trips).equals(serverSite(alpha).group));

        resume(starting);
        d.findViewById(R.id.group).performClick();
        settle();
        String shown = String.join("|", visibleText(starting));
        // After the move, Favorites counts 0 and Trips counts 1.
        assertTrue(shown, shown.contains("Favorites|0|Trips|1"));
    }

    @Test
    public void siteDeletedInsideAThirdSubfolder() throws Exception {
        Account a = createAccount(newEmail("subdelete"), "123456");
        // c keeps the id from the last loop pass, so it ends as C's id; the three groups are
        // siblings under Work, not nested in each other.
        int work = groupOnServer(a, "Work"), c = 0;
        for (String name : new String[] {"A", "B", "C"})
            c = new JSONObject(otherClient(a, "/rest/groups", "name=" + name + "&description=&parent=" + work, "POST")).getInt("id");
        int alpha = siteOnServer(a, "Alpha", "https://alpha.example/", "al", "pw", "&group=" + c);
        Starting starting = loginToVault(a);
        dashboard(starting).findViewById(R.id.group).performClick();
        NestedFoldersActivity groups = tab(starting);
        tapItem(groups.findViewById(R.id.grid_nested_folders), "Work");
        // Subfolders show in the same grid as sites, so C is tapped in the group-sites grid.
        tapItem(groups.findViewById(R.id.grid_nested_Group_sites), "C");
        tapItem(groups.findViewById(R.id.grid_nested_Group_sites), "Alpha");
        choose("Delete");
        waitUntil("the answer", () -> dialogText().contains("Site deleted successfully."));
        assertEquals(null, serverSite(alpha));
        settle();
        assertFalse(visibleText(starting).contains("Alpha"));
    }

    @Test
    public void aGroupDeletedOnTheServerDoesNotComeBackFromTheLocalDatabase() throws Exception {
        Account a = createAccount(newEmail("gone"), "123456");
        int gone = groupOnServer(a, "Gone");
        login(a);
        // The group is removed from the server's map directly, with no request, so only a later
        // login can notice.
        synchronized (server.state()) {
            server.state().groups.remove(gone);
        }
        login(a);
        // Config.user is reloaded for this id after the second login, and the removed id must not
        // appear in it.
        com.log.me.once.extension.Config.loadUser(a.id, context());
        assertTrue(com.log.me.once.extension.Config.user.groups.stream().noneMatch(g -> g.getId() == gone));
    }
}
