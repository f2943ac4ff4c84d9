package com.elravo.fzmobile;

/**
 * Page shown in place of the forum where Android is too old for it. BACK_TO_GAME, ERROR_MESSAGE and
 * OK_MESSAGE are replaced by localized texts.
 */
public final class StubPageTemplates {

    public static String getStubPage() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + "<p>ERROR_MESSAGE</p>"
                + "<button onclick=\"FzClient.command(JSON.stringify({method:'hide'}))\">OK_MESSAGE</button> "
                + "<button onclick=\"FzClient.command(JSON.stringify({method:'hide'}))\">BACK_TO_GAME</button>"
                + "</body></html>";
    }

    private StubPageTemplates() {
    }
}
