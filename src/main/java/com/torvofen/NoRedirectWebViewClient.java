/*
 * Returning false from shouldOverrideUrlLoading lets the WebView load each navigated URL itself.
 */
package com.torvofen;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class NoRedirectWebViewClient extends WebViewClient {
    @Override
    final public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public NoRedirectWebViewClient() {
    }
}
