/*
 * Application subclass that holds process-wide state for the activities. That state is the
 * channel-list URL from the first line of the "link" asset, an image link read lazily from that
 * asset's second line, the parsed channel list, and the activity class to return to. On start it
 * registers Crashlytics. Only when the "api_key" asset has a non-empty first line does it also
 * activate Yandex Metrica and install HTTPS defaults through LinkDownloader.enableSSLSocket.
 * Activities reach it by casting getApplicationContext(), and parseLink must run before url is
 * read.
 */
package ua.calteto.radiopark;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.yandex.metrica.YandexMetrica;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class AppCore extends Application {

    private static final String TAG = "AppCore";
    /**
     * Null until parseLink succeeds; DownloadActivity passes it to its request task.
     */
    public String url;
    /**
     * Cache for getImageLink. It stays null while the second line is missing or empty, so the
     * asset is read again on each call until a value is found.
     */
    public String imageLink;
    /**
     * Set to true by setChannels, with whatever list is given. ChangeActivity checks it to skip
     * the download screen.
     */
    private boolean mGotChannels = false;
    /**
     * Class that ChangeActivity reopens when channels are already loaded; null until
     * setCurrentActivity is called.
     */
    private Class mCurrentActivity = null;
    private ArrayList<ChannelData> mChannels = new ArrayList<>();

    @Override
    public void onCreate(){
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        String api_key = getYandexMetrikaApiKey();
        // A missing or empty key skips the analytics setup and also the HTTPS setup below.
        if(api_key != null && api_key.length() > 0) {
            YandexMetrica.activate(getApplicationContext(), api_key);
            YandexMetrica.enableActivityAutoTracking(this);
            try {
                // Failures are only printed, and startup continues.
                LinkDownloader.enableSSLSocket();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    }

    public void parseLink() {
        Log.d(TAG, "parseLink");

        AssetManager assetManager = this.getAssets();
        BufferedReader reader;
        try {
            // Only the first line is read, then the reader is closed.
            reader = new BufferedReader(new InputStreamReader(assetManager.open("link")));
            String line = reader.readLine();
            reader.close();
            if(line != null) {
                url = line;
            } else {
                // This is not an IOException, so the handler below does not catch it and it
                // propagates to the caller.
                throw new RuntimeException("Empty link file");
            }
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
            // A missing or unreadable asset ends the whole process with status -1.
            System.exit(-1);
        }
    }

    public String getImageLink() {
        Log.d(TAG, "parseImageLink");

        if(imageLink == null) {
            AssetManager assetManager = this.getAssets();
            BufferedReader reader;
            try {
                reader = new BufferedReader(new InputStreamReader(assetManager.open("link")));
                // the image link is on the second line of the file
                reader.readLine();
                // For a one-line file this is null, so imageLink stays null and null is returned.
                String line = reader.readLine();
                reader.close();
                if (line != null && line.length() > 0) {
                    imageLink = line;
                }
            } catch (Exception e) {
                // Any failure is only logged, and the method returns the still-null field.
                Log.e(TAG, e.getMessage());
            }
        }
        return imageLink;
    }

    private String getYandexMetrikaApiKey() {
        Log.d(TAG, "parseApiKey");

        String key = null;

        if(key == null) {
            AssetManager assetManager = this.getAssets();
            BufferedReader reader;
            try {
                reader = new BufferedReader(new InputStreamReader(assetManager.open("api_key")));
                String line = reader.readLine();
                reader.close();
                // An empty first line is treated like a missing file, and the method returns null.
                if (line != null && line.length() > 0) {
                    key = line;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return key;
    }

    public ArrayList<ChannelData> getChannels()
    {
        return mChannels;
    }
    public void setChannels(ArrayList<ChannelData> channels)
    {
        // Keeps the caller's list object itself, so later changes to it are visible through
        // getChannels.
        mChannels = channels;
        mGotChannels = true;
    }

    public Class getCurrentActivity()
    {
        return mCurrentActivity;
    }
    public void setCurrentActivity(Class cl)
    {
        mCurrentActivity = cl;
    }
    public boolean gotChannels()
    {
        return mGotChannels;
    }


}
