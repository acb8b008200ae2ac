/*
 * Fetches a post page over HTTP with Volley and pulls its media links and owner details out of the
 * HTML. makeRequest stores the share link and derives the post id. The response goes to
 * parserLink, which reads the og:image and og:video meta tags, finds the script holding
 * window._sharedData, and hands its JSON object to parserProfile for the owner's avatar and
 * username. The results are sent as the local broadcast "broadcast_send_item_save", using the
 * extra keys that MoVideoActivity also reads. Every request is tagged with TAG so cancelRequest
 * can drop all pending ones.
 */
package com.norvirix.free.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class UtilsParser {
    private static final String TAG = "ParserLink";
    private Context context;
    private RequestQueue requestQueue;
    /**
     * Results of the last parse; they persist between requests and are overwritten by each new
     * parse.
     */
    private String id = "", profilePicUrl = "", username = "", linkPhoto = "", linkVideo = "", linkShare = "";
    private String jsonSharedData;

    public UtilsParser(Context context) {
        this.context = context;
        initVolley();
    }

    private void initVolley() {
        requestQueue = Volley.newRequestQueue(context);
    }

    public void cancelRequest() {
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }

    public void makeRequest(String url) {
        linkShare = url;
        // The id is the path segment after "/p/", cut at the first '/', '?' or '#'; for
        // ".../p/AbC12/?x=1" it is "AbC12".
        id = url.substring(url.indexOf("/p/") + 3).split("[/?#]")[0];
        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parserLink(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only shows a toast; no broadcast is sent.
                Toast.makeText(context, "Error get data because: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setTag(TAG);
        requestQueue.add(stringRequest);
    }

    private void parserLink(String response) {
        Document document = Jsoup.parse(response);
        Elements elements = document.select("meta");
        Elements eLinkPhoto = elements.select("meta[property=og:image]");
        if (eLinkPhoto != null) {
            // Elements.attr returns the attribute of the first matching element that has it, or an
            // empty string when none does.
            linkPhoto = eLinkPhoto.attr("content");
        }
        Elements eLinkVideo = elements.select("meta[property=og:video]");
        if (eLinkVideo != null) {
            linkVideo = eLinkVideo.attr("content");
        }
        Elements elementsScript = document.select("script").select("script[type=text/javascript]");
        jsonSharedData = null;
        // The loop does not stop at a match, so the last script containing window._sharedData
        // wins.
        for (int i = 0; i < elementsScript.size(); i++) {
            String json = elementsScript.get(i).data();
            if (json.contains("window._sharedData")) {
                jsonSharedData = json;
            }
        }
        // Without the shared-data script, no broadcast is sent, even if the meta links were found.
        if (jsonSharedData == null)
            return;
        // Keeps the text from the first '{' to the last '}'; "window._sharedData = {...};" becomes
        // "{...}", which is valid JSON for the parser.
        jsonSharedData = jsonSharedData.substring(jsonSharedData.indexOf("{"), jsonSharedData.lastIndexOf("}") + 1);
        parserProfile(jsonSharedData);
        Intent intent = new Intent("broadcast_send_item_save");
        intent.putExtra("id", id);
        intent.putExtra("profile_pic_url", profilePicUrl);
        intent.putExtra("user_name", username);
        intent.putExtra("link_share", linkShare);
        intent.putExtra("link_image", linkPhoto);
        intent.putExtra("link_video", linkVideo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void parserProfile(String json) {
        JsonParser parser = new JsonParser();
        // Reset first so an earlier post's owner does not carry over when this JSON lacks owner
        // data.
        profilePicUrl = "";
        username = "";
        JsonObject entryData = ((JsonObject) parser.parse(json)).getAsJsonObject("entry_data");
        // A page without entry_data.PostPage leaves the avatar and username empty.
        if (entryData == null || !entryData.has("PostPage"))
            return;
        JsonArray PostPage = entryData.getAsJsonArray("PostPage");
        // Walks graphql.shortcode_media.owner in each PostPage entry; a later entry that has the
        // fields overwrites values from an earlier one.
        for (int i = 0; i < PostPage.size(); i++) {
            JsonObject object = PostPage.get(i).getAsJsonObject();
            if (object.has("graphql")) {
                JsonObject graphql = object.getAsJsonObject("graphql");
                if (graphql.has("shortcode_media")) {
                    JsonObject shortcode_media = graphql.getAsJsonObject("shortcode_media");
                    if (shortcode_media.has("owner")) {
                        JsonObject owner = shortcode_media.getAsJsonObject("owner");
                        if (owner.has("profile_pic_url")) {
                            profilePicUrl = owner.get("profile_pic_url").getAsString();
                        }
                        if (owner.has("username")) {
                            username = owner.get("username").getAsString();
                        }
                    }
                }
            }
        }
    }
}
