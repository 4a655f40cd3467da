/*
 * Builds one pager page per position from the parallel TITLES and TEXTS arrays, and lets the Next
 * and Skip buttons, the indicator and Back all steer the same ViewPager. After every page change
 * the indicator's callback calls updateButtons, so the button text and Skip visibility follow the
 * current page. onLastPage compares the current item with TITLES.length - 1, and that one test
 * decides the button labels and whether Next leaves the screen.
 */
package com.log.me.once.intro;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.log.me.once.R;
import com.log.me.once.activities.BaseActivity;
import com.log.me.once.activities.SplashAntiTheft;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * First-run introduction, opened by SplashActivity on the first launch: a few pages about what the
 * app does. Next moves through them; the last page's button (or Skip) goes on to the onboarding
 * pages, SplashAntiTheft first.
 */
public class IntroScreen extends BaseActivity implements View.OnClickListener {
    /**
     * TITLES and TEXTS are indexed by the same position, so they must stay the same length;
     * TITLES.length alone sets the page count and which page is last.
     */
    private static final int[] TITLES = {R.string.intro_title_vault, R.string.intro_title_pin,
            R.string.intro_title_autofill, R.string.intro_title_protect};
    private static final int[] TEXTS = {R.string.intro_text_vault, R.string.intro_text_pin,
            R.string.intro_text_autofill, R.string.intro_text_protect};

    private ViewPager pager;
    private Button btnSkip, btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is added, so this call must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_screen);

        // Portrait is locked on every Android version except API 26 (O), where the orientation is
        // left as the manifest or system sets it.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        pager = (ViewPager) findViewById(R.id.intro_pager);
        pager.setAdapter(new IntroAdapter());

        btnSkip = (Button) findViewById(R.id.intro_skip);
        btnSkip.setOnClickListener(this);
        btnNext = (Button) findViewById(R.id.intro_next);
        btnNext.setOnClickListener(this);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.intro_indicator);
        indicator.setViewPager(pager);
        // The page-change listener is set on the indicator that was just bound to the pager.
        // Swipes and the setCurrentItem calls in onClick and onBackAction both reach
        // onPageSelected, which keeps the buttons in step.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // onPageSelected does not fire for the starting page, so the first refresh is done here.
        // On page 0 of 4 this shows intro_next with Skip visible.
        updateButtons();
    }

    private boolean onLastPage() {
        // With the four titles, index 3 is the last page.
        return pager.getCurrentItem() == TITLES.length - 1;
    }

    private void updateButtons() {
        btnNext.setText(onLastPage() ? R.string.intro_start : R.string.intro_next);
        btnSkip.setVisibility(onLastPage() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Next on pages 0 to 2 moves one page forward. Next on the last page, or Skip on any page,
        // opens SplashAntiTheft. finish() keeps Back from returning to this intro.
        if (v == btnNext && !onLastPage()) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            startActivity(new Intent(this, SplashAntiTheft.class));
            finish();
        }
    }

    @Override
    protected void onBackAction() {
        // Back steps one page back and only falls through to BaseActivity's default on page 0.
        if (pager.getCurrentItem() > 0)
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        else
            super.onBackAction();
    }

    private class IntroAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return TITLES.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page is inflated unattached and then added by hand, because instantiateItem must
            // add it to the container itself. Returning the view makes it the page key, which
            // isViewFromObject compares by identity.
            View page = LayoutInflater.from(IntroScreen.this).inflate(R.layout.intro_page, container, false);
            ((TextView) page.findViewById(R.id.intro_page_title)).setText(TITLES[position]);
            ((TextView) page.findViewById(R.id.intro_page_text)).setText(TEXTS[position]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The key returned by instantiateItem is the page view, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
