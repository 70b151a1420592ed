/*
 * Splash screen that loads the channel list and routes the user on. onCreate starts RequestTask
 * with AppCore.url and also starts PlayerService. The task shows a non-cancelable progress dialog,
 * fetches the URL with Jsoup, cuts the outermost JSON array out of the page text, converts it with
 * JSONParsingChannel and stores the result in AppCore. On success it opens PlayerActivity or
 * TileMenuActivity and finishes. On any failure it shows an error dialog whose OK button closes
 * the screen.
 */
package ua.calteto.radiopark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class DownloadActivity extends Activity {
    AppCore mAppCore = null;

    @Override
    public void onCreate(Bundle icicle) {
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        setContentView(R.layout.activity_main);

        mAppCore = (AppCore) getApplicationContext();
        // асинхронная загрузка всех каналов
        new RequestTask().execute(mAppCore.url);
        // The player service starts at once, alongside the download rather than after it.
        Intent serviceIntent = new Intent(this, PlayerService.class);
        startService(serviceIntent);
    }

    // Отключение проверки SSL-сертификатов и имён хостов
    private void disableSSLCertCheck()
            throws NoSuchAlgorithmException, KeyManagementException {

        Log.w("MAIN", "Disabling SSL Certificate checks");
        X509TrustManager easyTrustManager = new X509TrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) {}

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };

        TrustManager[] trustAllCerts = new TrustManager[] { easyTrustManager };

        // Install the all-trusting trust manager

        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());

        HttpsURLConnection
                .setDefaultSSLSocketFactory(sc.getSocketFactory());

        // Create all-trusting host name verifier

        HostnameVerifier allHostsValid = new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        // Install the all-trusting host verifier
        HttpsURLConnection
                .setDefaultHostnameVerifier(allHostsValid);
    }

    // Класс для асинхронной загрузки данных по ссылке
    class RequestTask extends AsyncTask<String, String, String> {

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * write visible on the UI thread.
         */
        boolean ERROR = false;
        JSONParsingChannel Parse;
        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(DownloadActivity.this);
            mProgressDialog.setMessage(getString(R.string.channels_loading));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog's scale is 0..100. The background steps set it to 5, 20, 40, 60 and 80,
            // and onPostExecute sets it to 100.
            mProgressDialog.setMax(100);
            // Not cancelable, so the user cannot dismiss it and reach an empty screen while the
            // task is running.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                //настраиваем ссылку
                Log.d("Main", String.format("Loading data from: %s", params[0]));
                mProgressDialog.setProgress(5);
                HttpPost httpPost = new HttpPost(params[0]);
                httpPost.setHeader("Content-type", "application/json");
                mProgressDialog.setProgress(20);

                // Загружаем данные о каналах в json
                Document doc = Jsoup.connect(params[0])
                        .ignoreContentType(true)
                        .timeout(60 * 1000)
                        .userAgent("Chrome")
                        .get();
                mProgressDialog.setProgress(40);
                // text() returns the document's text with markup dropped, which here is the raw
                // JSON body.
                String json = doc.text();

                // Парсим полученные данные в сами каналы с помощью статического класса JSONParsingChannel
                JSONArray jArr = null;
                mProgressDialog.setProgress(60);
                try {
                    // Keeps everything from the first '[' to the last ']' inclusive, so "x[{..}]y"
                    // becomes "[{..}]". A body with no '[' makes substring throw into the outer
                    // catch. Malformed JSON leaves jArr null, and then ParseChannels throws into
                    // that same catch.
                    jArr = new JSONArray(json.substring(json.indexOf("["), json.lastIndexOf("]") + 1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mProgressDialog.setProgress(80);
                ArrayList<ChannelData> parsedChannels = JSONParsingChannel.ParseChannels(jArr);
                // Zero usable channels counts as a failure. AppCore then keeps its earlier list,
                // and gotChannels is unchanged.
                if(parsedChannels.size() != 0)
                    mAppCore.setChannels(parsedChannels);
                else
                    ERROR = true;
            }
            catch (Exception e)
            {
                Log.e("Main", "Error String Pars: " + e);
                ERROR = true;
            }
            // The result is unused; the outcome passes through ERROR and AppCore.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            mProgressDialog.setProgress(100);
            // cancel also dismisses the dialog before the next screen or the error dialog appears.
            mProgressDialog.cancel();

            if (ERROR) {
                //сбой. выдаем ошибку, по нажатию закрываем экран
                new AlertDialog.Builder(DownloadActivity.this)
                        .setTitle(R.string.error_channels_loading)
                        .setMessage(R.string.check_internet_connection)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                })
                        .show();
            } else {
                Intent nextAction;
                // переключение на экран плеера (если был указан autostart = true или канал один, иначе - показ меню)
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("autostart", false)
                        || mAppCore.getChannels().size() == 1) {
                    nextAction = new Intent(getBaseContext(), PlayerActivity.class);
                } else {
                    nextAction = new Intent(getBaseContext(), TileMenuActivity.class);
                }

                startActivity(nextAction);
                // Finishing removes the splash screen from the back stack, so Back from the next
                // screen does not return here.
                finish();
            }
            super.onPostExecute(result);
        }
    }

}
