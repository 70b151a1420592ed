/*
 * Holds one parsed channel: its name, description, history, like and site URLs, stream maps and
 * logo bitmap. The constructor fetches the logo with a blocking network read, so it is built off
 * the UI thread, here through JSONParsingChannel inside DownloadActivity's background task.
 */
package ua.calteto.radiopark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ChannelData {
    private static final String TAG = "ChannelData";
    private String mName;
    private String mLikeApiUrl;
    private String mHistoryApiUrl;
    private Bitmap mLogo;
    private String mDescription;
    /**
     * Each map uses the keys written by JSONParsingChannel.ParseStream: "stream", "type", "name",
     * "bitrate", "encoding" and, for some types, "listener".
     */
    private ArrayList<HashMap<String, String>> mStreams = new ArrayList<>();
    private String mSiteUrl;

    public String getName() {
        return mName;
    }

    public String getmSiteUrl() {
        return mSiteUrl;
    }

    public void setmSiteUrl(String mSiteUrl) {
        this.mSiteUrl = mSiteUrl;
    }

    public ChannelData(String name, String logoUrl, String description, String historyUrl, String likeUrl, String siteUrl, ArrayList<HashMap<String, String>> streams) {
        this.mName = name;
        // The given list replaces the empty initial one and is stored without copying.
        this.mStreams = streams;
        this.mDescription = description;
        mLikeApiUrl = likeUrl;
        mHistoryApiUrl = historyUrl;
        mSiteUrl = siteUrl;

        try {
            InputStream in = new URL(logoUrl).openStream();
            // decodeStream returns null for data that is not a decodable image, so mLogo can be
            // null even without an exception.
            mLogo = BitmapFactory.decodeStream(in);
            in.close();
            Log.d(TAG, "Channel logo (" + logoUrl + ") has been downloaded");
        } catch (Exception e) {
            Log.e("Error getting Logo", e.getMessage());
            e.printStackTrace();
        }
    }

    public ArrayList<HashMap<String, String>> getStreams() {
        return mStreams;
    }

    public String getmHistoryApiUrl() {
        return mHistoryApiUrl;
    }

    public void setmHistoryApiUrl(String mHistoryApiUrl) {
        this.mHistoryApiUrl = mHistoryApiUrl;
    }

    public String getmLikeApiUrl() {
        return mLikeApiUrl;
    }

    public void setmLikeApiUrl(String mLikeApiUrl) {
        this.mLikeApiUrl = mLikeApiUrl;
    }

    public Bitmap getLogo() {
        return mLogo;
    }

    public String getDescription() {
        return mDescription;
    }
}
