/*
 * Drives the wallet screens against the stub server. Cards are seeded as notes of category 5 whose
 * attributes are each encrypted with the account's key, then listed, searched, added, copied,
 * edited and deleted through the UI; the stored card is read back from the server state and
 * decrypted. The card editor is opened for a result from the wallet list, and its result is
 * returned after it finishes, in the same order the notes tests use. Card numbers are typed one
 * key at a time and then focus is moved away, since the grouping and card type are checked only
 * after that.
 */
package com.log.me.once.notes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.log.me.once.R;
import com.log.me.once.activities.AddSecureWalletGroupActivity;
import com.log.me.once.activities.SecureWalletGroupActivity;
import com.log.me.once.customview.HorizontalListView;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import stubserver.Store;

/** Wallet cards listed by type, added with type, colour and number checks, copied, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class WalletTest extends VaultTestSupport {
    /** The wallet tab (Starting's tab 25), once its first page has been handled. */
    private SecureWalletGroupActivity openWallet() {
        SecureWalletGroupActivity wallet = open(new Intent(context(), SecureWalletGroupActivity.class));
        // Waits for the loading dialog to close, so the cards are listed before the test reads
        // them.
        waitUntil("the cards", () -> !ShadowDialog.getLatestDialog().isShowing());
        return wallet;
    }

    private static AddSecureWalletGroupActivity openNewCard(SecureWalletGroupActivity wallet) {
        // The dashboard menu button on the wallet screen starts an empty card editor for a result.
        wallet.findViewById(R.id.llBtnMenu_dashboard).performClick();
        AddSecureWalletGroupActivity add = openStartedForResult(wallet);
        // Lets the main looper run, so the editor's views are laid out before fields are filled.
        shown(add);
        return add;
    }

    /** Types a card number key by key, then moves on to the next field. */
    private static void typeNumber(AddSecureWalletGroupActivity add, String digits) {
        EditText number = add.findViewById(R.id.et_secure_wallet_number);
        number.requestFocus();
        for (char c : digits.toCharArray())
            number.append(String.valueOf(c));
        // Moving focus to the issuer field takes it off the number field, after which the type
        // spinner is read.
        add.findViewById(R.id.et_secure_wallet_issuer).requestFocus();
    }

    private static String cardType(AddSecureWalletGroupActivity add) {
        // The spinner's selected item is the card type's name as a String.
        return (String) ((Spinner) add.findViewById(R.id.sp_card_type)).getSelectedItem();
    }

    private static String clipboard() {
        // Reads the text of the first item of the current primary clip, so something must have
        // been copied first.
        return ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** A touch released on the copy icon at the field's right end. */
    private static void tapCopyIcon(EditText field) {
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP is dispatched, two pixels inside the field's right end at half its
        // height; the copy happens on that release.
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, field.getRight() - 2, field.getHeight() / 2f, 0));
    }

    private static List<Store.Note> cardsOf(Account a) {
        synchronized (server.state()) {
            // Every stored note of the account, cards and plain notes alike, read under the
            // state's lock.
            return server.state().notes.values().stream().filter(n -> n.userId == a.id).collect(java.util.stream.Collectors.toList());
        }
    }

    /** A card another client saved: category 5, every field encrypted with the user's key. */
    private static void cardFromOtherClient(byte[] key, String type, String name, String number) throws Exception {
        JSONObject attributes = new JSONObject();
        // Month, year, issuer and code are fixed, so the list shows 07 and 2030 for every seeded
        // card.
        String[][] fields = {{"type", type}, {"name", name}, {"number", number}, {"month", "07"}, {"year", "2030"},
                {"issuer", "Other Bank"}, {"code", "123"}};
        for (String[] f : fields)
            attributes.put(f[0], Tools.encrypt(f[1], key));
        // Category and colour are sent as plain strings, next to the encrypted attributes.
        JSONObject card = new JSONObject().put("category", "5").put("color", "#58CD63")
                .put("body", Tools.encrypt("", key)).put("attributes", attributes);
        RequestManager.excuteRequestJson(GlobalApplication.SERVER_URL + "/rest/notes", "test", card.toString(),
                "application/json", "POST", "test");
    }

    @Test
    public void cardsAreListedUnderTheirTypesAndFoundBySearch() throws Exception {
        Account a = createAccount(newEmail("wallet"), "123456");
        login(a);
        cardFromOtherClient(a.key, "MasterCard", "Ann Example", "5105 1051 0510 5100");
        cardFromOtherClient(a.key, "Visa", "Bob Example", "4111 1111 1111 1111");
        // A plain note is seeded too, to show the wallet leaves out notes of other categories.
        noteFromOtherClient("Not a card", "plain note", 1);

        SecureWalletGroupActivity wallet = openWallet();
        List<String> text = shown(wallet);
        assertTrue(text.toString(), text.containsAll(Arrays.asList("MasterCard", "Ann Example", "Visa", "Bob Example", "07", "2030")));
        // The Visa number is shown masked down to its last four digits.
        assertTrue(text.contains("***************1111"));
        assertFalse(text.contains("Not a card"));

        ((EditText) wallet.findViewById(R.id.et_search_secure)).setText("bob");
        text = shown(wallet);
        assertTrue(text.contains("Bob Example"));
        assertFalse(text.contains("Ann Example"));
    }

    @Test
    public void aCardIsAddedWithTypeAndColourCopiedStoredEncryptedAndEdited() throws Exception {
        Account a = createAccount(newEmail("wallet"), "123456");
        login(a);
        SecureWalletGroupActivity wallet = openWallet();
        AddSecureWalletGroupActivity add = openNewCard(wallet);
        ((EditText) add.findViewById(R.id.et_secure_wallet_name)).setText("Ann Example");
        typeNumber(add, "4111111111111111");
        // A 16-digit number starting with 4 is typed Visa once focus moves on.
        assertEquals("Visa", cardType(add));
        ((Spinner) add.findViewById(R.id.sp_month)).setSelection(4);
        ((Spinner) add.findViewById(R.id.sp_year)).setSelection(3);
        HorizontalListView colours = add.findViewById(R.id.hlv_wallet_color);
        // Colour item 2 gives the preview the background #4F81BD, which is also the colour stored.
        colours.performItemClick(colours.getChildAt(2), 2, 2);
        assertEquals(Color.parseColor("#4F81BD"), ((ColorDrawable) add.findViewById(R.id.img_wallter_credit_card).getBackground()).getColor());

        // Computed from the clock to match year position 3, so the assertion holds in any year.
        String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 2);
        // The expiry is copied as month, slash, year.
        add.findViewById(R.id.tv_copy_card_exp_date).performClick();
        assertEquals("04/" + year, clipboard());
        tapCopyIcon(add.findViewById(R.id.et_secure_wallet_number));
        // The number is copied in its spaced form, as it is stored.
        assertEquals("4111 1111 1111 1111", clipboard());
        tapCopyIcon(add.findViewById(R.id.et_secure_wallet_name));
        assertEquals("Ann Example", clipboard());

        add.findViewById(R.id.tv_done_secure_wallet).performClick();
        waitUntil("the card saved", add::isFinishing);
        returnResult(wallet, add);
        assertTrue(shown(wallet).containsAll(Arrays.asList("Visa", "Ann Example", "04", year)));

        // The card is the account's only stored note; its category and colour are plain, while no
        // attribute holds the digits in plain text.
        Store.Note card = cardsOf(a).get(0);
        assertEquals(Integer.valueOf(5), card.category);
        assertEquals("#4F81BD", card.color);
        assertFalse(card.attributes.toString().contains("4111"));
        assertEquals("4111 1111 1111 1111", Tools.decrypt(card.attributes.get("number").getAsString(), a.key));
        assertEquals("Visa", Tools.decrypt(card.attributes.get("type").getAsString(), a.key));

        // The single card is the first child of the first type group.
        tapChild(wallet.findViewById(R.id.lv_secure_wallet), 0, 0);
        AddSecureWalletGroupActivity edit = openStartedForResult(wallet);
        assertEquals("Ann Example", ((EditText) edit.findViewById(R.id.et_secure_wallet_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_secure_wallet_issuer)).setText("First Bank");
        edit.findViewById(R.id.tv_done_secure_wallet).performClick();
        waitUntil("the card saved", edit::isFinishing);
        returnResult(wallet, edit);
        // The list shows the issuer followed by a space.
        assertTrue(shown(wallet).contains("First Bank "));
        // Editing updates the stored card instead of adding a second one.
        assertEquals(1, cardsOf(a).size());
        assertEquals("First Bank", Tools.decrypt(cardsOf(a).get(0).attributes.get("issuer").getAsString(), a.key));

        // The copy kept for offline use is encrypted too, and reads back.
        String cached = a.prefs().getString("offline_secure_wallet_group_list", "");
        assertFalse(cached, cached.contains("4111") || cached.contains("Ann Example"));
        // This class has no @After resetting the static flag, so the finally block restores it
        // even when the assertion fails.
        GlobalApplication.isOfflineMode = true;
        try {
            assertTrue(shown(openWallet()).containsAll(Arrays.asList("Visa", "Ann Example", "First Bank ")));
        } finally {
            GlobalApplication.isOfflineMode = false;
        }
    }

    @Test
    public void aCardIsDeletedFromItsEditorOnceConfirmed() throws Exception {
        Account a = createAccount(newEmail("wallet"), "123456");
        login(a);
        cardFromOtherClient(a.key, "Visa", "Bob Example", "4111 1111 1111 1111");
        SecureWalletGroupActivity wallet = openWallet();
        tapChild(wallet.findViewById(R.id.lv_secure_wallet), 0, 0);
        AddSecureWalletGroupActivity editor = openStartedForResult(wallet);
        editor.findViewById(R.id.img_delete_wallet).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(wallet, editor);
        // The card must be gone from the server and the dialog closed before the list is read.
        waitUntil("the card deleted", () -> cardsOf(a).isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shown(wallet).contains("Bob Example"));
        // With no cards left, the search bar is hidden.
        assertEquals(View.GONE, wallet.findViewById(R.id.llyout_search).getVisibility());
    }

    @Test
    public void cardNumberChecks() throws Exception {
        login(createAccount(newEmail("wallet"), "123456"));
        SecureWalletGroupActivity wallet = openWallet();
        AddSecureWalletGroupActivity add = openNewCard(wallet);
        EditText name = add.findViewById(R.id.et_secure_wallet_name), number = add.findViewById(R.id.et_secure_wallet_number);

        // Without a name and a number nothing is sent.
        add.findViewById(R.id.tv_done_secure_wallet).performClick();
        assertEquals("Please enter card holder name", name.getError().toString());
        assertEquals("Please enter card number", number.getError().toString());
        // Both errors are set in one pass, and the editor stays open.
        assertFalse(add.isFinishing());

        // Digits are grouped by four as they are typed, and no more than four groups get a space.
        typeNumber(add, "41111111111111112222");
        // The 20 digits come back as five groups of four.
        assertEquals("4111 1111 1111 1111 2222", number.getText().toString());
        // The 20-digit number is typed Other, although it begins with 4 like the Visa numbers.
        assertEquals("Other", cardType(add));
        // The card type follows the number's issuer patterns when the field loses focus.
        number.setText("");
        typeNumber(add, "4012888888881881");
        assertEquals("Visa", cardType(add));
        number.setText("");
        typeNumber(add, "510");
        // Three digits, 510, already give MasterCard, while 9999 matches no issuer.
        assertEquals("MasterCard", cardType(add));
        number.setText("");
        typeNumber(add, "9999");
        assertEquals("Other", cardType(add));
        // A whole number is typed by its issuer's prefix.
        number.setText("");
        typeNumber(add, "5105105105105100");
        assertEquals("MasterCard", cardType(add));
    }

    @Test
    public void editingACardWithAnExpiredYearKeepsItsYear() throws Exception {
        Account a = createAccount(newEmail("wallet"), "123456");
        login(a);
        cardFromOtherClient(a.key, "Visa", "Bob Example", "4111 1111 1111 1111");
        // Overwrites the seeded year straight in the server state with an encrypted 2020, so the
        // card opened for editing carries an expired year.
        cardsOf(a).get(0).attributes.addProperty("year", Tools.encrypt("2020", a.key));
        SecureWalletGroupActivity wallet = openWallet();
        tapChild(wallet.findViewById(R.id.lv_secure_wallet), 0, 0);
        AddSecureWalletGroupActivity edit = openStartedForResult(wallet);
        ((EditText) edit.findViewById(R.id.et_secure_wallet_issuer)).setText("First Bank");
        edit.findViewById(R.id.tv_done_secure_wallet).performClick();
        waitUntil("the card saved", edit::isFinishing);
        // Saving a change to another field must leave the stored year at 2020.
        assertEquals("2020", Tools.decrypt(cardsOf(a).get(0).attributes.get("year").getAsString(), a.key));
    }
}
