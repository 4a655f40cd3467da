/*
 * Builds its whole view in code: a dimmed full-screen FrameLayout that catches taps, with a
 * vertical panel of buttons pinned to its bottom. The Builder writes straight into one new
 * ActionSheet's fields and then adds that fragment over android.R.id.content. Every button carries
 * its index as a tag, so a single onClick serves them all. Each way of closing ends in dismiss,
 * which removes the fragment and tells the listener at most once.
 */
package com.log.me.once.customview;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A sheet of buttons over the bottom of the screen with a cancel button below them, shown as a
 * fragment over the activity's content. A tap on a button tells the listener its index and closes
 * the sheet; cancel (and, if allowed, a tap outside) closes it as cancelled.
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

    private static final String TAG_SHEET = "actionSheet";
    /**
     * Tag of the cancel button; -1 cannot clash with an other-button index, since those start at
     * 0.
     */
    private static final int CANCEL_ID = -1;

    private String cancelButtonTitle;
    /**
     * Empty by default so the loop in onCreateView adds no buttons when setOtherButtonTitles is
     * never called.
     */
    private String[] otherButtonTitles = new String[0];
    private boolean cancelableOnTouchOutside = true;
    private ActionSheetListener listener;
    /**
     * Set by the first dismiss, so a second tap arriving before the removal commits does not
     * notify the listener again.
     */
    private boolean dismissed;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        // Alpha 136 of 255, a translucent black over the screen below.
        root.setBackgroundColor(Color.argb(136, 0, 0, 0));
        // A clickable root consumes taps, so they never reach the activity's views underneath; a
        // tap beside the panel lands here.
        root.setClickable(true);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelableOnTouchOutside)
                    dismiss(true);
            }
        });

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // 10dp in pixels, for example 30 at density 3.0; used for the panel padding and for the
        // gap above cancel.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        panel.setPadding(padding, padding, padding, padding);
        for (int i = 0; i < otherButtonTitles.length; i++)
            panel.addView(createButton(context, otherButtonTitles[i], i, Color.rgb(0, 122, 255)));
        if (cancelButtonTitle != null) {
            Button cancel = createButton(context, cancelButtonTitle, CANCEL_ID, Color.rgb(255, 59, 48));
            ((LinearLayout.LayoutParams) cancel.getLayoutParams()).topMargin = padding;
            panel.addView(cancel);
        }
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    private Button createButton(Context context, String title, int id, int textColor) {
        Button button = new Button(context);
        // Boxed as an Integer and unboxed again in onClick to tell the buttons apart.
        button.setTag(id);
        button.setText(title);
        button.setAllCaps(false);
        button.setTextColor(textColor);
        button.setBackgroundColor(Color.WHITE);
        button.setOnClickListener(this);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    @Override
    public void onClick(View v) {
        // The listener hears the index before the sheet is removed; dismiss then reports isCancel
        // false for other buttons and true for cancel.
        int index = (Integer) v.getTag();
        if (index != CANCEL_ID && listener != null)
            listener.onOtherButtonClick(this, index);
        dismiss(index == CANCEL_ID);
    }

    private void dismiss(boolean isCancel) {
        if (dismissed)
            return;
        dismissed = true;
        // When the fragment is not attached, the removal is skipped but the listener is still
        // told; commitAllowingStateLoss keeps a dismiss after the state is saved from throwing.
        if (isAdded())
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (listener != null)
            listener.onDismiss(this, isCancel);
    }

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        /**
         * The setters write into this instance before it is added, so its fields are set before
         * onCreateView reads them.
         */
        private final ActionSheet sheet = new ActionSheet();

        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            sheet.cancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            sheet.otherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            sheet.listener = listener;
            return this;
        }

        /**
         * Shows the sheet over the activity's content.
         */
        public ActionSheet show() {
            // The commit runs later, so the returned sheet is not yet attached when show returns.
            fragmentManager.beginTransaction().add(android.R.id.content, sheet, TAG_SHEET).commitAllowingStateLoss();
            return sheet;
        }
    }
}
