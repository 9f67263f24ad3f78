/*
 * Gson target for a JSON object whose coverArtUrls array becomes a list of URL strings; toString
 * prints that list.
 */
package com.music.library.manager.musicaf.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CoverArtResult {

    @SerializedName("coverArtUrls")
    private List<String> coverArtUrls;

    public List<String> getCoverArtUrls() {
        return coverArtUrls;
    }

    @Override
    public String toString() {
        return String.valueOf(coverArtUrls);
    }
}
