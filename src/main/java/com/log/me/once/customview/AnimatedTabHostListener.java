package com.log.me.once.customview;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

/**
 * Slides the newly selected tab's content in: from the right when moving to a higher tab index,
 * from the left when moving back to a lower one. The tab that is left is hidden by TabHost itself.
 */
public class AnimatedTabHostListener implements TabHost.OnTabChangeListener {
    private static final int ANIMATION_TIME = 240;
    private final TabHost tabHost;
    private int currentTab;

    public AnimatedTabHostListener(Context context, TabHost tabHost) {
        this.tabHost = tabHost;
        this.currentTab = tabHost.getCurrentTab();
    }

    /**
     * Tabs are told apart by index, not by tabId, since several tabs share one tag.
     */
    @Override
    public void onTabChanged(String tabId) {
        int newTab = tabHost.getCurrentTab();
        View currentView = tabHost.getCurrentView();
        if (currentView != null && newTab != currentTab) {
            TranslateAnimation slideIn = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, newTab > currentTab ? 1.0f : -1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            slideIn.setDuration(ANIMATION_TIME);
            slideIn.setInterpolator(new DecelerateInterpolator());
            currentView.startAnimation(slideIn);
        }
        currentTab = newTab;
    }
}
