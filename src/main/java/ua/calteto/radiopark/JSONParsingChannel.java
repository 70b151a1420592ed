/*
 * Converts the JSON channel array into ChannelData objects. ParseChannels reads title, logo_url
 * and description as required fields and history_url, url and api_url as optional ones. It passes
 * the "channels" array to ParseStreams, which turns each stream object into a string map through
 * ParseStream. A channel with a missing required field is skipped, and so is one where every
 * stream failed to parse. Because ChannelData downloads each logo, parsing performs network I/O.
 */
package ua.calteto.radiopark;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Класс, преобразующий JSON файл со списком каналов и их потоков в ArrayList
public class JSONParsingChannel {

    // Поля, строки для хеш таблиц
    private static final String TAG_ENCODING = "encoding";
    private static final String TAG_CHANNEL_NAME = "title";
    private static final String TAG_LOGO_URL = "logo_url";
    private static final String TAG_CHANNEL_DESCRIPTION = "description";
    /**
     * Inside a channel object, its list of streams sits under the "channels" key.
     */
    private static final String TAG_STREAMS = "channels";
    private static final String TAG_URL = "url";
    private static final String TAG_STREAM_URL = "stream_url";
    private static final String TAG_TYPE = "s_type";
    private static final String TAG_FORMAT = "s_format";
    private static final String TAG_BITRATE = "bitrate";

    private static final String TAG = "JSONParsingChannel";


    // Returns the channels that have at least one stream
    //Возвращает каналы, у которых есть хотя бы один поток

    public static ArrayList<ChannelData> ParseChannels(JSONArray channels)
    {
        ArrayList<ChannelData> parsedChannels = new ArrayList<>();

        // A null array throws here, outside the per-item try, so the exception reaches the caller.
        for (int i=0; i<channels.length(); i++) {
            try {
                JSONObject jChannel = channels.getJSONObject(i); //описание обрабатываемого канала с зависимостями

                String historyUrl = null;
                String siteUrl = null;
                String apiUrl = null;
                try {historyUrl = jChannel.getString("history_url");} catch (Exception e) {e.printStackTrace();}
                try {siteUrl = jChannel.getString(TAG_URL);} catch (Exception e) {e.printStackTrace();}
                // Missing optional keys stay null. api_url lands in ChannelData's like-URL slot
                // because of the constructor's parameter order.
                try {apiUrl = jChannel.getString("api_url");} catch (Exception e) {e.printStackTrace();}

                ChannelData channel = new ChannelData(jChannel.getString(TAG_CHANNEL_NAME),
                                                      jChannel.getString(TAG_LOGO_URL),
                                                      jChannel.getString(TAG_CHANNEL_DESCRIPTION),
                                                      historyUrl, apiUrl, siteUrl,
                                                      ParseStreams(jChannel.getJSONArray(TAG_STREAMS)));

                // An empty stream list means no stream parsed. Such a channel is left out even
                // though its logo was already fetched.
                if(channel.getStreams().size() != 0)
                    parsedChannels.add(channel);

                // Logged even for a channel that was just dropped for having no streams.
                Log.d(TAG, "Channel " + jChannel.getString(TAG_CHANNEL_NAME) + " has been parsed");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return parsedChannels;
    }

    // Считываем потоки в ArrayList
    private static ArrayList<HashMap<String, String>> ParseStreams(JSONArray streams) {
        // Streams that parse keep their input order in the result.
        ArrayList<HashMap<String, String>> parsedStreams = new ArrayList<>();

        for (int i=0; i<streams.length(); i++)
        {
            try {
                parsedStreams.add(ParseStream(streams.getJSONObject(i)));
            } catch (JSONException ignored) {}
            // потоки с ошибками пропускаются
        }

        return parsedStreams;
    }

    // Считываем поток в хэш таблицу
    private static HashMap<String, String> ParseStream(JSONObject stream) throws JSONException {
        HashMap<String,String> parsedStream;

        parsedStream = new HashMap<String, String>();

        try {
            parsedStream.put("stream", stream.getString(TAG_STREAM_URL));
            parsedStream.put("type", stream.getString(TAG_TYPE));
            // Joins format and bitrate, so s_format "mp3" with bitrate "128" gives "mp3 128 kbps".
            parsedStream.put("name", stream.getString(TAG_FORMAT) + " " + stream.getString(TAG_BITRATE) + " kbps");
            parsedStream.put("type", stream.getString(TAG_TYPE));
            parsedStream.put("bitrate", stream.getString(TAG_BITRATE));
            // encoding is also required; without it the stream is dropped.
            parsedStream.put("encoding", stream.getString(TAG_ENCODING));

            // For a stream_url S, "icecast" gives the listener URL S + "/status.xsl" and
            // "shoutcast1" gives S + "/7.html". Any other type gets no "listener" key.
            if(stream.getString(TAG_TYPE).equals("icecast")) {
                parsedStream.put("listener", stream.getString(TAG_STREAM_URL) + "/status.xsl");
            } else if(stream.getString(TAG_TYPE).equals("shoutcast1")) {
                parsedStream.put("listener", stream.getString(TAG_STREAM_URL) + "/7.html");
            }
            Log.d(TAG, "Stream " + parsedStream.get("name") + " has been parsed");
        }
        catch (JSONException e) {
            // Rethrown, so ParseStreams drops the whole stream and discards any keys already put
            // into this map.
            throw e;
        }
        return parsedStream;
    }
}
