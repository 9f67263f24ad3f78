package com.music.library.manager.musicaf.media;

import java.util.Locale;

public class StringMatcher {

    /**
     * Matches the query anywhere in the text and ignores case, as the song search's
     * LIKE '%query%' does. A null text or query never matches.
     */
    public static boolean matches(String text, String query) {
        if (text == null || query == null) {
            return false;
        }
        return text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }
}
