package com.elravo.fzmobile;

import java.net.URI;

/**
 * Funzay SDK constants.
 */
public final class Constants {

    /**
     * The Funzay production host. A placeholder in the reserved .invalid domain until the real host is
     * configured; HostConfig points the SDK at another host.
     */
    public static final URI HOST_URI_PRODUCTION = URI.create("https://gic.funzay.invalid/");

    /**
     * Sender id used for push registration when the game gives no sender id of its own.
     */
    public static final String GCM_SENDER_ID = "YOUR_FUNZAY_GCM_SENDER_ID";

    /**
     * Forum pages that showFunzay can open; the name is sent to the page as FZ.Constants.GIC_PAGES.NAME.
     */
    public enum Location {
        /** The forum's start page. */
        PAGE_EMPTY
    }

    private Constants() {
    }
}
