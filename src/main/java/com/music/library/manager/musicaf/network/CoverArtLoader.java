package com.music.library.manager.musicaf.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.music.library.manager.musicaf.core.CoverArtResult;
import com.music.library.manager.musicaf.media.MusicaStorage;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches cover-art image URLs for an album and artist and reports to a Handler. On success arg2
 * is 1 and obj holds the parsed list. On failure arg2 is 2.
 */
public class CoverArtLoader {
    private String baseUrl = "http://203.0.113.1:8085/api/getImageUrls?";
    private String artistParam = "artist=";
    private String albumParam = "album=";

    private Context context;
    private static RequestQueue requestQueue;
    public CoverArtLoader(Context context) {
        this.context = context;
    }

    /**
     * One request queue, built on the first call, serves every request and keeps its threads.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /**
     * Neither artist nor album may be null, because URLEncoder.encode throws on null.
     */
    public void requestImageUrls(String album, String artist, Handler handler) {
        String url = null;
        try {
            // Both values are URL-encoded so that spaces, '&' or '/' in titles stay inside their
            // parameter, e.g. "AC/DC" becomes "AC%2FDC".
            // The "coverArtServiceUrl" setting, when stored, takes the place of baseUrl.
            String serviceUrl = new MusicaStorage(context).getStringPref("coverArtServiceUrl");
            url = (serviceUrl != null ? serviceUrl : baseUrl) + artistParam + URLEncoder.encode(artist, "utf-8") + "&" + albumParam + URLEncoder.encode(album, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        enqueueRequest(url, handler);

    }
    private void enqueueRequest(String url, final Handler handler) {
        // Request a string response from the provided URL.
        StringRequest stringRequest =
                new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String json) {
                                    // A body that is not the JSON list gives null and is reported
                                    // as a failure, arg2 = 2. An empty body makes Gson return
                                    // null, so obj can be null with arg2 = 1.
                                    List<CoverArtResult> response = parseResponse(json);
                                    Message msg = Message.obtain();
                                    msg.arg2 = response != null || json.trim().isEmpty() ? 1 : 2;
                                    msg.obj = response;
                                    handler.sendMessage(msg);
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Message msg = Message.obtain();
                        msg.arg2 = 2;
                        handler.sendMessage(msg);
                    }
                });

        // Add the request to the RequestQueue.
        getRequestQueue().add(stringRequest);
    }

    private List<CoverArtResult> parseResponse(String json) {
        List<CoverArtResult> response = new ArrayList<CoverArtResult>();
        try {
            Gson gson =
                    new GsonBuilder()
                            .create();
            Type collectionType = new TypeToken<List<CoverArtResult>>(){}.getType();
            response = gson.fromJson(json, collectionType);

        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }
}
