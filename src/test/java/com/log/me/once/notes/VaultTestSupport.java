package com.log.me.once.notes;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.log.me.once.AppTestSupport;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

/** What the notes and wallet tests share: screens opened for a result, list taps and swipes, notes made by another client. */
abstract class VaultTestSupport extends AppTestSupport {
    /** Opens the screen the activity started for a result. */
    static <T extends Activity> T openStartedForResult(Activity parent) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull("no screen started for a result", started);
        return open(started.intent);
    }

    /** Hands the finished screen's result to the screen that asked for it. */
    static void returnResult(Activity parent, Activity child) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity result = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), result.getResultCode(), result.getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The screen's text once the main looper has run its next frames (lists laid out anew). */
    static java.util.List<String> shown(Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return visibleText(activity);
    }

    /** Taps a row of a list the way the list does on a touch. */
    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    /** Taps a child row of an expandable list. */
    static void tapChild(ExpandableListView list, int group, int child) {
        tapRow(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
    }

    /** Swipes a child row to the left and taps the first button its menu shows. */
    static void swipeAndTapMenu(ExpandableListView list, int group, int child) {
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x - step * 40, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
        ViewGroup menu = (ViewGroup) ((ViewGroup) row).getChildAt(0);
        menu.getChildAt(0).performClick();
    }

    /** A note another client saved: title and body encrypted with the user's key. */
    static int noteFromOtherClient(String title, String body, Integer category) throws Exception {
        JSONObject note = new JSONObject().put("title", Tools.encrypt(title, Config.key))
                .put("body", Tools.encrypt(body, Config.key)).put("color", "#FFFFFF");
        if (category != null)
            note.put("category", String.valueOf(category));
        String saved = RequestManager.excuteRequestJson(GlobalApplication.SERVER_URL + "/rest/notes", "test", note.toString(),
                "application/json", "POST", "test");
        return new JSONObject(saved).getInt("id");
    }
}
