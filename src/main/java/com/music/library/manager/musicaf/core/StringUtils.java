package com.music.library.manager.musicaf.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringUtils {

    /**
     * Compares every pair and counts each trimmed common substring: 2 on its first pair, then 1
     * more for each later pair. Returns every substring tied for the top count that is longer than
     * one character. Fewer than two strings give an empty list.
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

    public static boolean isNumeric(String str){
        // The whole string must match: an optional minus, digits, and an optional fraction. "1."
        // and ".5" both fail.
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    public static String longestCommonSubstring(String S1, String S2)
    {

        String Str = "";

        for(int i=0;i < S1.length();i++)
        {
            for(int j=0;j < S2.length();j++)
            {
                int l = 0;
                while(S1.charAt(i+l) == S2.charAt(j+l))
                {
                    l++;

                    // Stops before i+l or j+l passes the end of either string, so the next charAt
                    // stays in range.
                    if (i+l >= S1.length() || j+l >= S2.length())
                        break;
                }

                if(l > 0)
                {
                    String str = S1.substring(i,l+i);
                    if(str.length() > Str.length())

                        Str = str;
                }
            }
        }
        return Str;
    }

}
