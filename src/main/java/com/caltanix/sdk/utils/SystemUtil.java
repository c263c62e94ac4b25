/*
 * Lists the game languages, each tied to a Java Locale that callers read through getLocale.
 */
package com.caltanix.sdk.utils;

import java.util.Locale;

public class SystemUtil {
    /**
     * The game languages. Unity passes the position in this list, so new entries go at the end.
     */
    public enum CGLanguage {
        English(Locale.ENGLISH),
        ChineseSimplified(Locale.SIMPLIFIED_CHINESE),
        ChineseTraditional(Locale.TRADITIONAL_CHINESE),
        Japanese(Locale.JAPANESE),
        Korean(Locale.KOREAN),
        French(Locale.FRENCH),
        German(Locale.GERMAN),
        /**
         * These entries carry only a language code, no country; the Chinese entries above keep
         * theirs, so DeviceUtils.getLanguage turns ChineseTraditional into "zh-tw" but Spanish
         * into plain "es".
         */
        Spanish(new Locale("es")),
        Portuguese(new Locale("pt")),
        Russian(new Locale("ru")),
        Italian(Locale.ITALIAN),
        Thai(new Locale("th")),
        Turkish(new Locale("tr")),
        Indonesian(new Locale("id")),
        Vietnamese(new Locale("vi")),
        Arabic(new Locale("ar"));

        private final Locale locale;

        CGLanguage(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }
    }
}
