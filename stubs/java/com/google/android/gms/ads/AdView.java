// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads): ad services are not rebuilt
// here. It is a plain frame that shows the word "Ad" once an ad is requested. As the library does,
// it takes its size and ad unit from code or from the layout's adSize and adUnitId attributes, and
// refuses to load without both.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("adSize".equals(attrs.getAttributeName(i)))
                adSize = AdSize.named(attrs.getAttributeValue(i));
            else if ("adUnitId".equals(attrs.getAttributeName(i))) {
                int resource = attrs.getAttributeResourceValue(i, 0);
                adUnitId = resource != 0 ? context.getString(resource) : attrs.getAttributeValue(i);
            }
        }
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setMinHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
