/*
 * Shows one web page inside the app. onCreate builds a LinearLayout holding a single WebView, pads
 * it on televisions, and loads the URL from the launching intent's "url" extra. On Android 15 and
 * later the window is drawn edge to edge, and a PaddingInsetsListener on the layout deals with the
 * system bars.
 */
package com.torvofen;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * Simple in-app web browser Activity.
 */
public class ActivityWebView extends FragmentActivity {
    public static final int INITIAL_VALUE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge is only turned on from Android 15. The insets listener further down uses
        // the same version check, so both switch on together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }

        LinearLayout layout = new LinearLayout(this);

        WebView browser = new WebView(this);
        // Together with the wide viewport, the page is laid out at its own viewport width and then
        // zoomed out to fit the screen.
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setUseWideViewPort(true);

        // on TVs we pad the browser to change the proportion of the output on the screen
        // so it is not expanded too far.
        if (AppState.isTelevision()) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                // The padding is five percent of each dimension on every side. A 1920 by 1080
                // display gets 96 pixels left and right and 54 pixels top and bottom.
                int padH = (int)(width * .05);
                int padV = (int)(height * .05);
                layout.setPadding(padH, padV, padH, padV);
                layout.setBackgroundColor(Color.BLACK);
            } catch (Exception e) {
                // ignore any issues and just keep going.
            }
        }

        layout.addView(browser);
        setContentView(layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(layout,
                                new PaddingInsetsListener(layout));
        }

        browser.setWebViewClient(new NoRedirectWebViewClient());

        // show url
        Bundle bundle = getIntent().getExtras();
        // With no extras, nothing is loaded and the view stays blank.
        if (bundle != null) {
            browser.loadUrl(bundle.getString("url"));
        }
    }

}
