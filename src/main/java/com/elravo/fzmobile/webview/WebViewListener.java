package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

/**
 * Hears the Funzay web view's page loads, HTTP errors and back presses.
 */
public interface WebViewListener {

    /**
     * @return true when the back press was taken
     */
    boolean handleBack();

    void onHttpError(FzWebView view, String url, int httpStatus);

    void onPageFinished(FzWebView view, String url);

    void onPageStarted(FzWebView view, String url, Bitmap favicon);
}
