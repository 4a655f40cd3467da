/*
 * Shows the server's chart page full screen in a WebView and closes when the image button is
 * tapped. The WebView runs JavaScript with DOM storage, skips the cache, and uses a wide viewport
 * in overview mode. The request URL carries the shared auth token as the stoken query parameter.
 */
package com.log.me.once.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;

public class FullScreenChartWebView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_chart_web_view);
        ImageView iv_close = findViewById(R.id.iv_close);
        WebView webView = findViewById(R.id.chartWeb);

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        // Hardware layers are used from KitKat on, and software rendering on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // These file-URL settings exist only from Jelly Bean, so older versions keep their
            // defaults.
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A blank page is loaded and reloaded first, so the view starts empty before the chart
        // request.
        webView.loadUrl("about:blank");
        webView.reload();
        // A scale of 1 percent, together with overview mode and a wide viewport, lets the view
        // zoom out until the page fits the screen width.
        webView.setInitialScale(1);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.loadUrl(GlobalApplication.SERVER_URL + "/charts/home?scale=1&stoken=" + GlobalApplication.AUTHTOKEN);
    }

}
