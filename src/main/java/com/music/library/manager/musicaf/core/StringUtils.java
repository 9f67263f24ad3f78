/*
 * Static string helpers for editing names: longest common substring, the substrings most shared
 * across a list, a numeric check, stripping a leading or trailing run of digits and noise
 * characters, removing listed terms, adding a prefix or suffix, and regex replacement. The only
 * shared state is the fixed noiseChars set read by stripNumberSuffix.
 */
package com.music.library.manager.musicaf.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class StringUtils {

    /**
     * Counts each trimmed, non-empty longest common substring over every pair i<j. A substring
     * starts at 2 on its first pair and gains 1 for each later pair. The method returns every
     * substring tied for the top count and longer than one character; for example, ["Band - A",
     * "Band - B"] yields ["Band -"]. A list with fewer than two entries gives an empty list.
     */
    public static List<String> mostCommonSubstrings(List<String> stringList){
        Map<String, Integer> map = new HashMap<>();

        for (int i=0; i<stringList.size(); i++){
            for (int j=i+1; j<stringList.size(); j++) {
                String lcs = longestCommonSubstring(stringList.get(i), stringList.get(j)).trim();
                if (!lcs.equals("")){
                    if (!map.containsKey(lcs)){
                        map.put(lcs, 2);
                    }else {
                        map.put(lcs, map.get(lcs)+1);
                    }
                }
            }
        }

        List<String> list = new ArrayList<>();
        if (!map.isEmpty()) {
            Integer max = Collections.max(map.values());

            for (Map.Entry<String, Integer> e : map.entrySet()) {
                if (e.getValue() >= 2 && e.getValue().equals(max) && e.getKey().length() > 1) {
                    list.add(e.getKey());
                }
            }
        }
        return list;
    }

    /**
     * Accepts an optional minus, digits and an optional fraction: "-3.5" and "42" match, while
     * "+3", ".5" and "3." do not.
     */
    public static boolean isNumeric(String str){
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Tries every pair of start positions and extends the match while characters agree. A later
     * match replaces the stored one only when strictly longer, so a tie keeps the earliest start
     * in S1.
     */
    public static String longestCommonSubstring(String S1, String S2)
    {

        String longest = "";

        for(int i=0;i < S1.length();i++)
        {
            for(int j=0;j < S2.length();j++)
            {
                int l = 0;
                while(S1.charAt(i+l) == S2.charAt(j+l))
                {
                    l++;

                    // Stops before charAt would read past the end of either string.
                    if (i+l >= S1.length() || j+l >= S2.length())
                        break;
                }

                if(l > 0)
                {
                    String str = S1.substring(i,l+i);
                    if(str.length() > longest.length())

                        longest = str;
                }
            }
        }
        return longest;
    }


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
     * Finds the first run of digits and noise characters, which ends at the next letter; other
     * characters such as spaces are passed over. The run is deleted only if it starts the string
     * or reaches its end. For example, "01 - Song" and "Song 2" both become "Song", while "Track 5
     * Mix" is unchanged.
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
     * Removes each comma-separated, trimmed, non-empty term everywhere in turn, trimming after
     * each removal. For example, ("Song (Live) [HD]", "(Live), [HD]") gives "Song".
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
     * Mode must equal "Prefix" or "Postfix" exactly; any other mode returns original unchanged.
     */
    public static String addAffix(String original, String mode, String affix){
        String newString = original;

        if (mode.equals("Prefix")){
            newString = affix+original;
        }
        else if (mode.equals("Postfix")) newString = original+affix;

        return newString;
    }

    public static String replacePattern(String original, String regex, String replaceWith){
        return original.replaceAll(regex, replaceWith);
    }
}
