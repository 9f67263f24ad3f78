package com.music.library.manager.musicaf.core;

import java.util.HashSet;

public class StringUtils2 {

    /**
     * Characters treated like digits when finding the number run to strip.
     */
    private static HashSet<Character> noiseChars  = new HashSet<>();
    static {
        noiseChars.add('-');
        noiseChars.add('#');
        noiseChars.add('$');
        noiseChars.add('@');
        noiseChars.add('[');
        noiseChars.add(']');
        noiseChars.add('(');
        noiseChars.add(')');
        noiseChars.add('*');
        noiseChars.add('&');
    }

    /**
     * Finds the first run of digits and noise characters, which ends at the next letter; spaces do
     * not end it. The run is removed only if it starts the string or reaches its end. "01 - Song"
     * becomes "Song", "Song 2" becomes "Song", and "Track 2 Live" is unchanged.
     */
    public static String stripNumberSuffix(String string){
        int start = -1;
        int end = -1;

        for (int i = 0; i < string.length(); i++){
            if (Character.isDigit(string.charAt(i)) || noiseChars.contains(string.charAt(i))){
                if (start == -1) start = i;
            }
            else if (Character.isLetter(string.charAt(i)) && start >= 0){
                end = i; break;
            }
        }

        // The run of digits/noise characters reaches the end of the string
        if (end == -1 && start != -1) end = string.length();

        if (start == 0 || end == string.length()) {
            StringBuilder builder = new StringBuilder();
            builder.append(string);
            builder.delete(start, end);
            string = builder.toString().trim();
        }
        return string;
    }

    /**
     * terms is comma-separated. Each trimmed, non-empty term is removed everywhere, in order, from
     * the result of the previous removal.
     */
    public static String removeTerms(String original, String terms){
        if (original.length() > 0){
            String[] termArray = terms.split(",");

            for (int i = 0; i < termArray.length; i++){
                String term = termArray[i].trim();

                if (term.length() > 0){
                    if (original.contains(term)) original = original.replace(term, "").trim();
                }
            }
        }
        return original;
    }

    /**
     * mode must be exactly "Prefix" or "Postfix"; anything else returns original unchanged.
     */
    public static String addAffix(String original, String mode, String affix){
        String newString = original;

        if (mode.equals("Prefix")){
            newString = affix+original;
        }
        else if (mode.equals("Postfix")) newString = original+affix;

        return newString;
    }

    /**
     * regex uses java.util.regex syntax, and $ in replaceWith refers to groups.
     */
    public static String replacePattern(String original, String regex, String replaceWith){
        return original.replaceAll(regex, replaceWith);
    }
}
