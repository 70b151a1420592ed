/*
 * Static helpers that make blocking network calls and report results through callback interfaces
 * rather than return values, on the calling thread. sendLike posts to a rating URL and reports
 * up/down counts or an error. downloadPictureLink fetches a JSON search result and reports the
 * first entry's medium image URL and id. enableSSLSocket sets process-wide HTTPS defaults for
 * HttpsURLConnection.
 */
package ua.calteto.radiopark;

import android.util.Log;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class LinkDownloader {
    /**
     * The first method gets counts on success. The three-argument error gets counts plus the
     * server's "result" text. The no-argument error reports a failed request or unparsable reply.
     */
    static interface onRatingResultListener {
        public void onRatingResult(int up, int down);
        public void onRatingError();
        public void onRatingError(int up, int down, String errorMsg);
    }
    static interface onLinkDownloadedListener {
        public void onLinksDownloaded(String imgUrl, Long id);
    }
    /**
     * Blocks for up to 60 s, so callers must run it off the UI thread.
     */
    public static void sendLike(final String url, final onRatingResultListener listener) {
        try {
            //настраиваем ссылку
            Document doc = Jsoup.connect(url)
                    .ignoreContentType(true)
                    .ignoreHttpErrors(true)
                    .timeout(60 * 1000)
                    .userAgent("Chrome")
                    .post();
            // Загружаем данные об оценке в json
            String json = doc.text();
            // An empty body calls no listener method at all.
            if(json != null && json.length() > 0) {
                JSONObject mainObject = new JSONObject(json);
                int up = mainObject.getInt("up");
                int down = mainObject.getInt("down");
                String result = null;
                // "result" is optional. If it is absent or empty, the call counts as a success.
                try { result = mainObject.getString("result"); } catch (Exception ignored) {}
                if(result != null && result.length() > 0)
                    listener.onRatingError(up, down, result);
                else
                    listener.onRatingResult(up, down);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Reached on network failures and when "up" or "down" is missing or not an integer.
            listener.onRatingError();
        }
    }

    public static void enableSSLSocket() throws KeyManagementException, NoSuchAlgorithmException {
        // The wrapper delegates every check to the verifier that was the default when this ran, so
        // host-name checks behave as before.
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection
                .setDefaultHostnameVerifier(new HostnameVerifier() {

                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return defaultVerifier.verify(hostname, session);
                    }
                });
        SSLContext context = SSLContext.getInstance("TLS");
        // null: the platform's trust managers check the server's certificate chain
        context.init(null, null, new SecureRandom());
        // Applies to every later HttpsURLConnection in the process that does not set its own
        // socket factory.
        HttpsURLConnection
                .setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public static void downloadPictureLink(String url, final onLinkDownloadedListener listener) {
        try {
            Document doc = Jsoup.connect(url)
                    .ignoreContentType(true)
                    .timeout(60 * 1000)
                    .userAgent("Chrome")
                    .get();

            String json = doc.text();
            if(json != null && json.length() > 0) {
                JSONObject element = new JSONObject(json);
                JSONArray results = element.getJSONArray("results");
                // Only the first result is used. An empty "results" array throws and ends in
                // onLinksDownloaded(null, null).
                JSONObject result = results.getJSONObject(0);
                String imgUrl = result.getString("img_medium_url");
                Long id = result.getLong("all_music_id");
                // The image URL is passed only when it is non-empty and accepted by
                // UrlValidator.isValidURL. Otherwise null is passed with the id still filled in.
                if(imgUrl != null && imgUrl.length() > 0 && UrlValidator.isValidURL(imgUrl))
                    listener.onLinksDownloaded(imgUrl, id);
                else {
                    listener.onLinksDownloaded(null, id);
                    Log.d("ContentValues", "downloadPictureLink: " + imgUrl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // getLong never yields null, so a null id tells callers the request or parsing failed,
            // not just that no image exists.
            listener.onLinksDownloaded(null, null);
        }
    }
}
