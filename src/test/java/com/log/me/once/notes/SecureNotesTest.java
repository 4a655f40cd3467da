/*
 * Drives the secure notes screens under Robolectric against a stub server whose state the tests
 * read directly. Notes are seeded through noteFromOtherClient, then shown, searched, added,
 * edited, deleted and reopened through the VaultTestSupport helpers, and the stored copies are
 * checked by decrypting them with the account's key. A screen started for a result is opened with
 * openStartedForResult, and its result is handed back with returnResult once it is finishing, so
 * each change follows the order tap, open, edit, done, wait, return. The offline tests flip the
 * static GlobalApplication.isOfflineMode flag, which the @After method resets.
 */
package com.log.me.once.notes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.log.me.once.R;
import com.log.me.once.activities.AddSecureNotesActivity;
import com.log.me.once.activities.Dashboard;
import com.log.me.once.activities.DisplaySecureNotesCategoryActivity;
import com.log.me.once.activities.RecentActivity;
import com.log.me.once.activities.SecureNotesActivity;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.models.SecureNoteVC;
import com.log.me.once.models.SecureNotesCategoryVC;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.Store;

/** Secure notes listed, searched, added, edited, reopened from recent activity, deleted; offline changes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SecureNotesTest extends VaultTestSupport {
    /**
     * Runs after every test, failed ones included, because isOfflineMode is static and shared
     * across tests in the process; a test stopped while offline would otherwise start the next one
     * offline.
     */
    @After
    public void online() {
        GlobalApplication.isOfflineMode = false;
    }

    /** The notes tab (Starting's tab 24), once its first page has been handled. */
    private SecureNotesActivity openNotes() {
        SecureNotesActivity notes = open(new Intent(context(), SecureNotesActivity.class));
        // The screen shows a dialog while its first page loads, so waiting for the latest dialog
        // to stop showing means the list is filled before the caller reads it.
        waitUntil("the notes", () -> !ShadowDialog.getLatestDialog().isShowing());
        return notes;
    }

    private static Store.Note stored(int id) {
        // Holds the lock of the server's state object while reading its notes map, as onlyNoteOf
        // does; gives null once the note is gone, which the delete test waits for.
        synchronized (server.state()) {
            return server.state().notes.get(id);
        }
    }

    private static Store.Note onlyNoteOf(Account a) {
        synchronized (server.state()) {
            // Keeps only this account's notes by userId; reduce throws as soon as a second match
            // appears, so a duplicate save fails here, and no match gives null.
            return server.state().notes.values().stream().filter(n -> n.userId == a.id).reduce((x, y) -> {
                throw new AssertionError("more than one note");
            }).orElse(null);
        }
    }

    /** Edits the note in a row of the list: the editor opened for a result, body replaced, saved. */
    private static AddSecureNotesActivity editBody(SecureNotesActivity notes, int group, int child, String body) {
        // Group and child index the expanded list, so (0, 0) is the first note of the first
        // category shown; tapChild turns them into a flat row position.
        tapChild(notes.findViewById(R.id.lv_secure_note), group, child);
        // The tap must have started the editor for a result, or openStartedForResult fails its
        // assertion.
        AddSecureNotesActivity edit = openStartedForResult(notes);
        ((EditText) edit.findViewById(R.id.et_secure_note_body)).setText(body);
        edit.findViewById(R.id.tv_done_secure_note).performClick();
        // Only once the editor is finishing does it have a result code and intent that
        // returnResult can deliver to the list.
        waitUntil("the note saved", edit::isFinishing);
        returnResult(notes, edit);
        return edit;
    }

    @Test
    public void notesAreListedUnderTheirCategoriesAndFoundBySearch() throws Exception {
        login(createAccount(newEmail("notes"), "123456"));
        // Category 2 shows as Work below, and a null category lands under No Category.
        noteFromOtherClient("Tax office", "PIN 4455", 2);
        noteFromOtherClient("Home router", "wpa key", 7);
        noteFromOtherClient("Gym locker", "code 1234", null);
        // Category 5 is the wallet's, so this note must not appear among the notes.
        noteFromOtherClient("Card kept as a note", "wallet", 5);

        SecureNotesActivity notes = openNotes();
        List<String> text = shown(notes);
        // Groups sorted by their names in note_category.json, notes decrypted; wallet cards (5) left out.
        assertTrue(text.toString(), text.containsAll(Arrays.asList("No Category", "Gym locker", "Wi-Fi", "Home router")));
        ExpandableListView list = notes.findViewById(R.id.lv_secure_note);
        // Four notes minus the wallet one leave three groups; in the order No Category, Wi-Fi,
        // Work, the Work group sits at index 2.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Work", ((SecureNotesCategoryVC) list.getExpandableListAdapter().getGroup(2)).getCategoryName());
        assertFalse(text.contains("Card kept as a note"));

        ((EditText) notes.findViewById(R.id.et_search_secure)).setText("TAX");
        text = shown(notes);
        assertTrue(text.containsAll(Arrays.asList("Work", "Tax office", "PIN 4455")));
        assertFalse(text.contains("Gym locker"));

        ((EditText) notes.findViewById(R.id.et_search_secure)).setText("nothing like it");
        // A query matching nothing shows the empty-search message and hides the list view itself.
        assertTrue(shown(notes).contains(notes.getString(R.string.secure_note_search_empty)));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aNoteIsAddedInACategoryStoredEncryptedEditedAndReopenedFromRecentActivity() throws Exception {
        Account a = createAccount(newEmail("notes"), "123456");
        login(a);
        SecureNotesActivity notes = openNotes();
        notes.findViewById(R.id.img_add_secure_note).performClick();
        // The add icon starts a blank editor for a result.
        AddSecureNotesActivity add = openStartedForResult(notes);
        ((EditText) add.findViewById(R.id.et_secure_note_title)).setText("Bank login");
        ((EditText) add.findViewById(R.id.et_secure_note_body)).setText("account 12-34");
        add.findViewById(R.id.tv_secure_note_category).performClick();
        // The category picker is a third screen, started for a result by the editor rather than by
        // the list.
        DisplaySecureNotesCategoryActivity picker = openStartedForResult(add);
        // Row 2 of the picker gives category 2, which the editor then shows as Work.
        tapRow(picker.findViewById(R.id.lv_secure_note_category), 2);
        // The picker's result goes back to the editor, not to the notes list.
        returnResult(add, picker);
        assertTrue(shown(add).contains("Work"));
        add.findViewById(R.id.tv_done_secure_note).performClick();
        waitUntil("the note saved", add::isFinishing);
        returnResult(notes, add);
        assertTrue(shown(notes).containsAll(Arrays.asList("Work", "Bank login", "account 12-34")));

        // The new note is the account's only one; its category stays plain, while its title and
        // body hold no plain text yet decrypt with the account's key.
        Store.Note note = onlyNoteOf(a);
        assertEquals(Integer.valueOf(2), note.category);
        assertFalse(note.title.contains("Bank") || note.body.contains("12-34"));
        assertEquals("Bank login", Tools.decrypt(note.title, a.key));
        assertEquals("account 12-34", Tools.decrypt(note.body, a.key));

        // With a single note, it is child 0 of group 0.
        editBody(notes, 0, 0, "account 99-00");
        assertEquals("account 99-00", Tools.decrypt(stored(note.id).body, a.key));
        assertTrue(shown(notes).contains("account 99-00"));
        assertFalse(shown(notes).contains("account 12-34"));
        // The copy of the list kept in preferences must not hold the plain title or body either.
        String cached = a.prefs().getString("offline_secure_note_list", "");
        assertFalse(cached, cached.contains("Bank login") || cached.contains("99-00"));

        RecentActivity recent = open(new Intent(context(), RecentActivity.class));
        // Recent activity shows the title after a leading space.
        assertTrue(shown(recent).contains(" Bank login"));
        ListView rows = recent.findViewById(R.id.lv_recent_activity);
        tapRow(rows, 0);
        // Tapping the first recent row starts the editor directly, not for a result, so its intent
        // comes from getNextStartedActivity and is opened by hand.
        Intent reopened = shadowOf(recent).getNextStartedActivity();
        AddSecureNotesActivity again = open(reopened);
        // The intent carries the note as a parcelable under the key SecureNoteVC; its id must be
        // the stored note's, and the editor must show the edited body and its category.
        SecureNoteVC shownNote = reopened.getParcelableExtra("SecureNoteVC");
        assertEquals(note.id, shownNote.getNoteId());
        assertEquals("account 99-00", ((EditText) again.findViewById(R.id.et_secure_note_body)).getText().toString());
        assertTrue(shown(again).contains("Work"));
    }

    @Test
    public void aNoteIsDeletedBySwipeOrFromItsEditor() throws Exception {
        login(createAccount(newEmail("notes"), "123456"));
        int swiped = noteFromOtherClient("Old note", "to go", 1);
        int fromEditor = noteFromOtherClient("Older note", "to go too", 8);
        SecureNotesActivity notes = openNotes();

        // Swipes the note expected in group 1 and taps the first button of its menu, which deletes
        // it.
        swipeAndTapMenu(notes.findViewById(R.id.lv_secure_note), 1, 0);
        // Waits for both the server-side deletion and the dialog to close, so the list has been
        // refreshed before it is read.
        waitUntil("the swiped note deleted", () -> stored(swiped) == null && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shown(notes).contains("Old note"));

        // After the swipe one note is left, at group 0, child 0.
        tapChild(notes.findViewById(R.id.lv_secure_note), 0, 0);
        AddSecureNotesActivity editor = openStartedForResult(notes);
        // No confirmation is clicked here, unlike the wallet's delete, and the editor's result is
        // returned before waiting for the deletion.
        editor.findViewById(R.id.img_delete_sec_note).performClick();
        returnResult(notes, editor);
        waitUntil("the note deleted from its editor", () -> stored(fromEditor) == null && !ShadowDialog.getLatestDialog().isShowing());
        List<String> text = shown(notes);
        assertFalse(text.contains("Older note"));
        // With no notes left, the search bar is hidden.
        assertEquals(View.GONE, notes.findViewById(R.id.llyout_search).getVisibility());
    }

    @Test
    public void offlineChangesAreKeptAndReachTheServerWhenTheDashboardIsBackOnline() throws Exception {
        Account a = createAccount(newEmail("notes"), "123456");
        login(a);
        int id = noteFromOtherClient("Alarm", "code 1111", 1);
        // An online visit comes first, so that the offline screen has the note to show.
        openNotes();

        GlobalApplication.isOfflineMode = true;
        SecureNotesActivity notes = open(new Intent(context(), SecureNotesActivity.class));
        assertTrue(shown(notes).contains("code 1111"));
        editBody(notes, 0, 0, "code 2222");
        assertTrue(shown(notes).contains("code 2222"));
        // The edit stays local while offline: the server still holds code 1111, while a newly
        // opened screen shows code 2222.
        assertEquals("code 1111", Tools.decrypt(stored(id).body, a.key));
        assertTrue(shown(open(new Intent(context(), SecureNotesActivity.class))).contains("code 2222"));

        GlobalApplication.isOfflineMode = false;
        // Opening the dashboard online sends the queued edit; the wait ends when the server copy
        // decrypts to the new body.
        open(new Intent(context(), Dashboard.class));
        waitUntil("the queued edit sent", () -> {
            try {
                return "code 2222".equals(Tools.decrypt(stored(id).body, a.key));
            } catch (Exception e) {
                // Any exception from decrypt fails the wait at once instead of being retried.
                throw new AssertionError(e);
            }
        });
        // After the replay, the queue key is gone from the preferences.
        assertFalse(a.prefs().contains("offline_requests"));
    }

    @Test
    public void aNoteAddedOfflineIsKeptOnceAndEncrypted() throws Exception {
        Account a = createAccount(newEmail("notes"), "123456");
        login(a);
        openNotes();

        GlobalApplication.isOfflineMode = true;
        SecureNotesActivity notes = open(new Intent(context(), SecureNotesActivity.class));
        notes.findViewById(R.id.img_add_secure_note).performClick();
        AddSecureNotesActivity add = openStartedForResult(notes);
        ((EditText) add.findViewById(R.id.et_secure_note_title)).setText("Bank login");
        ((EditText) add.findViewById(R.id.et_secure_note_body)).setText("account 12-34");
        add.findViewById(R.id.tv_done_secure_note).performClick();
        // Offline the save still finishes the editor, so the result can be returned as online.
        waitUntil("the note kept", add::isFinishing);
        returnResult(notes, add);
        String cached = a.prefs().getString("offline_secure_note_list", "");
        // A note added offline is cached encrypted as well.
        assertFalse(cached, cached.contains("Bank login") || cached.contains("12-34"));
        List<String> text = shown(open(new Intent(context(), SecureNotesActivity.class)));
        // Collections.frequency counts exact matches, so the title must appear exactly once on a
        // fresh screen.
        assertEquals(text.toString(), 1, Collections.frequency(text, "Bank login"));
    }

    @Test
    public void aChangeThatCannotBeSentWhenBackOnlineStaysQueued() throws Exception {
        Account a = createAccount(newEmail("notes"), "123456");
        login(a);
        noteFromOtherClient("Alarm", "code 1111", 1);
        openNotes();

        GlobalApplication.isOfflineMode = true;
        // The server stays unreachable for the rest of this test, so the replay started by the
        // dashboard fails.
        serverUnreachable();
        editBody(open(new Intent(context(), SecureNotesActivity.class)), 0, 0, "code 2222");
        GlobalApplication.isOfflineMode = false;
        open(new Intent(context(), Dashboard.class));
        // The failed request must be written back under offline_requests instead of being dropped.
        waitUntil("the failed replay queued again", () -> a.prefs().contains("offline_requests"));
    }

    @Test
    public void offlineNotesSurviveAFetchThatFailed() throws Exception {
        login(createAccount(newEmail("notes"), "123456"));
        noteFromOtherClient("Alarm", "code 1111", 1);
        openNotes();
        serverUnreachable();
        // The second visit's fetch fails, and it must not wipe the copy the first visit stored.
        openNotes();
        // Points the app back at the stub server's address.
        GlobalApplication.SERVER_URL = server.baseUrl();

        GlobalApplication.isOfflineMode = true;
        assertTrue(shown(open(new Intent(context(), SecureNotesActivity.class))).contains("code 1111"));
    }

    @Test
    public void aNoteEditedTwiceOfflineIsListedOnce() throws Exception {
        login(createAccount(newEmail("notes"), "123456"));
        noteFromOtherClient("Alarm", "code 1111", 1);
        openNotes();

        GlobalApplication.isOfflineMode = true;
        SecureNotesActivity notes = open(new Intent(context(), SecureNotesActivity.class));
        editBody(notes, 0, 0, "code 2222");
        // Both edits go to the same row, so the second replaces the first.
        editBody(notes, 0, 0, "code 3333");
        List<String> text = shown(open(new Intent(context(), SecureNotesActivity.class)));
        // The note must be listed once with its last body and no trace of the middle one.
        assertEquals(text.toString(), 1, Collections.frequency(text, "code 3333"));
        assertFalse(text.contains("code 2222"));
    }
}
