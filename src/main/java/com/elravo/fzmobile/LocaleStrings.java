package com.elravo.fzmobile;

import android.content.Context;

/**
 * Texts of the SDK's own pages, in English and Russian.
 */
public final class LocaleStrings {

    /** Keys of the texts. */
    public enum StringKey {
        FUNZAY_BACKTOGAME_BUTTON("Back to game", "Вернуться в игру"),
        FUNZAY_UNSUPPORTED_ERROR("Funzay is not supported on this Android version", "Funzay не поддерживается этой версией Android"),
        FUNZAY_OK_BUTTON("OK", "OK");

        private final String en;
        private final String ru;

        private StringKey(String en, String ru) {
            this.en = en;
            this.ru = ru;
        }
    }

    /**
     * @return the text for the context's language, English when there is none in that language.
     */
    public static String getString(Context context, StringKey key) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        return "ru".equals(language) ? key.ru : key.en;
    }

    private LocaleStrings() {
    }
}
