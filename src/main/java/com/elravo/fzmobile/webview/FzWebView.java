/*
 * Wraps a WebView so that page-start, page-finish and main-frame HTTP-error callbacks go to one
 * replaceable listener, and the back key is offered to that listener first. Scripts passed to
 * executeScript always run on the main looper, either at once or posted through a handler bound to
 * it.
 */
package com.elravo.fzmobile.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The web view of the Funzay page: JavaScript on, page events and back presses to its listener, scripts
 * run on the main thread whatever thread asks.
 */
@SuppressLint("SetJavaScriptEnabled")
public class FzWebView extends WebView {

    private static final Logger LOG = Logger.getLogger("FzWebView");

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is set from outside and read in the client callbacks and in key
     * handling. While it is null, page events are dropped and back presses get the default
     * handling.
     */
    private volatile WebViewListener listener = null;

    public FzWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) {
                    listener.onPageStarted(FzWebView.this, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onPageFinished(FzWebView.this, url);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only errors of the main frame are reported; HTTP errors of sub-resources such as
                // images or scripts are ignored.
                if (listener != null && request.isForMainFrame()) {
                    listener.onHttpError(FzWebView.this, request.getUrl().toString(), response.getStatusCode());
                }
            }
        });
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the script on the page: at once on the main thread, posted to it from any other.
     */
    public void executeScript(final String source) {
        Runnable script = new Runnable() {
            @Override
            public void run() {
                LOG.log(Level.FINE, source);
                // From KitKat on, evaluateJavascript runs the script directly. Earlier versions
                // run it by loading it as a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    evaluateJavascript(source, null);
                } else {
                    loadUrl("javascript:" + source);
                }
            }
        };
        // WebView calls belong on the main thread, so a caller already there runs the script at
        // once and any other thread posts it to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            script.run();
        } else {
            handler.post(script);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true, ending the key event, only when the listener took the back press;
        // otherwise the view's default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && listener != null && listener.handleBack()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
