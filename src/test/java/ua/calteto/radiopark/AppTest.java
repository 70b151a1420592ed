/*
 * Base for the app's tests. Before each test it starts an HTTP server on a free localhost port
 * that plays the station: a channel list at /channels, a history page at /h0, an image for any
 * /logo/ path, and streams at /s0 to /s9 that carry inline titles. It also resets PlayerService's
 * static state. Helpers drive the app from its launcher through the download screen to the tiles
 * and into the player, passing each started activity and service to Robolectric through Host.
 * After each test the service is told to stop and the server shuts down.
 */
package ua.calteto.radiopark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Runs the app under Robolectric against a small station served on localhost. */
public abstract class AppTest extends Host {
    static final String PNG = "89504e470d0a1a0a0000000d4948445200000001000000010802000000907753de"
            + "0000000c4944415408d763f8cfc000000301010018dd8db00000000049454e44ae426082";

    protected HttpServer server;
    protected String base;
    protected PlayerService service;
    /** What the station answers, by path; a missing path is 404. */
    protected final Map<String, String> pages = new ConcurrentHashMap<>();
    /** Title the streams announce; a stream ends when it is null. */
    protected volatile String streamTitle = "Artist - Song";

    @Before
    public void startStation() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // so every URL placed in pages must be built after start().
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool keeps a long-running stream response from blocking other requests, such as
        // logos or vote pages.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // PlayerService keeps its state in static fields that outlive a test, so they are reset
        // here or one test's playback would leak into the next.
        PlayerService.currentChannelNum = 0;
        PlayerService.playerStarted = false;
        PlayerService.stoppedByUser = false;
        PlayerService.checkCall = false;
        PlayerService.title = "";
        // Three channels: Alpha with two streams plus history and API links, Beta with one stream,
        // and Gamma whose only stream has just a URL; StartTest expects only Alpha and Beta to
        // become tiles.
        pages.put("/channels", "[" + channel("Alpha", 0, "/h0", "/api",
                stream("/s0", "icecast", "MP3", 128) + "," + stream("/s1", "shoutcast1", "AAC", 48))
                + "," + channel("Beta", 1, null, null, stream("/s2", "icecast", "MP3", 32))
                + "," + channel("Gamma", 2, null, null, "{\"stream_url\":\"" + base + "/s3\"}") + "]");
        pages.put("/h0", "{\"results\":[{\"all_music_id\":42,\"img_medium_url\":\"" + base + "/logo/9\"}]}");
    }

    @After
    public void stopStation() {
        // Stops playback through the service's own broadcast and idles the main looper so the stop
        // is handled before the server goes away.
        app.sendBroadcast(new Intent(PlayerService.STOP_SERVICE));
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
    }

    String channel(String title, int logo, String history, String api, String streams) {
        return "{\"title\":\"" + title + "\",\"logo_url\":\"" + base + "/logo/" + logo + "\",\"description\":\"About "
                + title + "\",\"url\":\"http://www." + title.toLowerCase() + ".example/\""
                + (history == null ? "" : ",\"history_url\":\"" + base + history + "\",\"api_url\":\"" + base + api + "\"")
                + ",\"channels\":[" + streams + "]}";
    }

    String stream(String path, String type, String format, int bitrate) {
        return "{\"stream_url\":\"" + base + path + "\",\"s_type\":\"" + type + "\",\"s_format\":\"" + format
                + "\",\"bitrate\":\"" + bitrate + "\",\"encoding\":\"utf-8\"}";
    }

    private void serve(HttpExchange exchange) {
        try (OutputStream out = exchange.getResponseBody()) {
            String path = exchange.getRequestURI().getPath();
            String page = pages.get(path);
            // Logo paths are checked first, so any /logo/N gets the same image even if pages has
            // an entry for that path.
            if (path.startsWith("/logo/")) {
                byte[] png = java.util.HexFormat.of().parseHex(PNG);
                exchange.sendResponseHeaders(200, png.length);
                out.write(png);
            } else if (page != null) {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } else if (path.matches("/s\\d") && streamTitle != null) {
                exchange.getResponseHeaders().add("icy-metaint", "512");
                exchange.sendResponseHeaders(200, 0);
                String sent = null;
                // Ends after 400 chunks (about 20 s at 50 ms each) or as soon as streamTitle
                // becomes null; the response then closes, which lets tests simulate a dropped
                // stream.
                for (int i = 0; i < 400 && streamTitle != null; i++) {
                    out.write(new byte[512]);
                    String title = streamTitle;
                    // A title is sent only when it changes; a repeat sends a zero length byte and
                    // no metadata.
                    byte[] meta = title == null || title.equals(sent) ? new byte[0]
                            : ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    sent = title;
                    out.write((meta.length + 15) / 16);
                    out.write(java.util.Arrays.copyOf(meta, (meta.length + 15) / 16 * 16));
                    out.flush();
                    Thread.sleep(50);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception ignored) {
        }
    }

    /** Starts the app from the manifest's launcher activity and follows it to its first screen. */
    protected <T extends Activity> T launch() {
        download();
        return nextActivity();
    }

    protected DownloadActivity download() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(classOf(launcher), launcher).setup();
        // The app's built-in list URL must be the localhost one; it is replaced with the test
        // server's before the download screen is created and reads it.
        assertEquals("http://localhost:8000/channels", app.url);
        app.url = base + "/channels";
        DownloadActivity download = nextActivity();
        // By this point the app has asked for PlayerService; it is created here so later steps can
        // hand it commands directly.
        service = nextService();
        return download;
    }

    /** Taps a channel's tile and waits until its stream plays with the station's title shown. */
    protected PlayerActivity play(int tile) {
        return play(launch(), tile);
    }

    protected PlayerActivity play(TileMenuActivity tiles, int tile) {
        TableLayout table = tiles.findViewById(R.id.content_frame);
        ((TableRow) table.getChildAt(0)).getChildAt(tile).performClick();
        PlayerActivity player = nextActivity();
        // The tap asks for the service again; that intent is delivered by hand to the service made
        // in download(), with start id 2 following the 1 used at creation.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Waits until the title the station announces reaches the player's title view, which shows
        // the stream really played.
        await(() -> streamTitle.equals(text(player, R.id.title)));
        return player;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    Notification notification() {
        // The player's notification is looked up by id 142.
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(142);
    }

    /** The last broadcast the app sent with this action. */
    Intent sent(String action) {
        // Each match overwrites the last, so the latest broadcast with the action wins; the result
        // is null if none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) last = intent;
        }
        return last;
    }
}
