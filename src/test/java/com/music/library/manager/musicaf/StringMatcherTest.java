/*
 * Checks that StringMatcher.matches finds the query anywhere in the text ignoring case, and
 * returns false when either argument is null.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.music.library.manager.musicaf.media.StringMatcher;

import org.junit.Test;

/** The match the album and favourites searches use. */
public class StringMatcherTest {

    @Test
    public void findsTheQueryAnywhereIgnoringCase() {
        assertTrue(StringMatcher.matches("Other Artist", "art"));
        // A query may be the whole text, differing only in case.
        assertTrue(StringMatcher.matches("Dawn", "DAWN"));
        assertFalse(StringMatcher.matches("Dawn", "dusk"));
    }

    @Test
    public void aMissingTextOrQueryNeverMatches() {
        assertFalse(StringMatcher.matches(null, "dawn"));
        assertFalse(StringMatcher.matches("Dawn", null));
    }
}
