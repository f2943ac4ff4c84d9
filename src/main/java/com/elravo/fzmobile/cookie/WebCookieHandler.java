/*
 * Bridges java.net cookie handling to the WebView's CookieManager. get reads the stored cookie
 * string for a URI and offers it as a single Cookie header. put stores each Set-Cookie value of a
 * response and then persists the store. Both sides use the one CookieManager instance, so what
 * either writes, the other reads.
 */
package com.elravo.fzmobile.cookie;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Cookie handler for HttpURLConnection that keeps its cookies in the WebView's CookieManager, so the
 * login's cookies reach the page and the page's reach the SDK's HTTP calls.
 */
public class WebCookieHandler extends CookieHandler {

    private final Context context;

    public WebCookieHandler(Context context) {
        // Holding the application context keeps no activity alive through this handler; the
        // context is used only by the pre-Lollipop sync.
        this.context = context.getApplicationContext();
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        String cookie = CookieManager.getInstance().getCookie(uri.toString());
        // No cookie for the URI gives an empty map, so the request goes out without a Cookie
        // header.
        if (TextUtils.isEmpty(cookie)) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        CookieManager manager = CookieManager.getInstance();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    manager.setCookie(uri.toString(), cookie);
                }
            }
        }
        // Persists the new cookies: flush on Lollipop and later, a CookieSyncManager sync on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.flush();
        } else {
            CookieSyncManager.createInstance(context).sync();
        }
    }
}
