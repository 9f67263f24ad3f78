/*
 * Input and output pairs pin the rules of StringUtils' title helpers, one call at a time with no
 * shared state.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;

import com.music.library.manager.musicaf.core.StringUtils;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The string rules behind the tag editor's bulk title changes. */
public class StringUtilsTest {

    @Test
    public void longestCommonSubstringKeepsTheLongestRun() {
        // The common run "Song" sits at the end of one input and at the start of the other.
        assertEquals("Song", StringUtils.longestCommonSubstring("xSong", "Songx"));
        // The longest run keeps its trailing dash and space.
        assertEquals("Road Trip - ", StringUtils.longestCommonSubstring("Road Trip - Intro", "Road Trip - Sunset"));
        assertEquals("abc", StringUtils.longestCommonSubstring("abc", "abc"));
        // With no character in common the result is an empty string.
        assertEquals("", StringUtils.longestCommonSubstring("abc", "xyz"));
    }

    @Test
    public void mostCommonSubstringsAreTheTopOnesLongerThanOneCharacter() {
        List<String> names = List.of("Road Trip - Intro", "Road Trip - Sunset", "Night Drive - Sunset");
        // The result is compared as a set, because its order is not fixed. Each part is shared by
        // two of the names and comes back without the surrounding space.
        assertEquals(Set.of("Road Trip -", "- Sunset"), new HashSet<>(StringUtils.mostCommonSubstrings(names)));
        assertEquals(List.of("Live"), StringUtils.mostCommonSubstrings(List.of("Live A", "Live B", "Live C")));
        // A single name has nothing to share with another, so the result is empty.
        assertEquals(List.of(), StringUtils.mostCommonSubstrings(List.of("Only one")));
    }

    @Test
    public void counterIsRemovedOnlyFromTheStartOrTheEnd() {
        assertEquals("Song", StringUtils.stripNumberSuffix("01 - Song"));
        assertEquals("Song", StringUtils.stripNumberSuffix("Song (2)"));
        // A number in the middle is not treated as a counter.
        assertEquals("Track 2 Live", StringUtils.stripNumberSuffix("Track 2 Live"));
        assertEquals("Song", StringUtils.stripNumberSuffix("Song"));
    }

    @Test
    public void termsAffixesAndReplacements() {
        // The terms are separated by commas. Each is removed, and the space left at the ends is
        // trimmed.
        assertEquals("Song", StringUtils.removeTerms("Live - Song - Live", "Live, -"));
        assertEquals("A Song", StringUtils.addAffix("Song", "Prefix", "A "));
        assertEquals("Song B", StringUtils.addAffix("Song", "Postfix", " B"));
        // A position other than Prefix or Postfix leaves the text unchanged.
        assertEquals("Song", StringUtils.addAffix("Song", "Middle", "C"));
        // The pattern is a regular expression; here "\d" matches the digit 7.
        assertEquals("Song #", StringUtils.replacePattern("Song 7", "\\d", "#"));
    }
}
