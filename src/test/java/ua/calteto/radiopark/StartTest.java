/*
 * Checks start-up: the channel list loads into tiles, a list that isn't JSON brings an error
 * dialog, and autostart or a one-channel list goes straight to the player. It also checks how the
 * parser filters streams and sets listener pages, and that the default HTTPS hostname verifier is
 * not one of the app's classes.
 */
package ua.calteto.radiopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {
    @Test
    public void launcherLoadsTheGoodChannelsIntoTilesAndLaterReturnsThere() {
        TileMenuActivity tiles = launch();

        TableLayout table = tiles.findViewById(R.id.content_frame);
        TableRow row = (TableRow) table.getChildAt(0);
        // The station lists three channels, but Gamma's only stream has just a URL, so a single
        // row holds only Alpha and Beta.
        assertEquals(2, row.getChildCount());
        assertEquals("Alpha", ((TextView) row.getChildAt(0).findViewById(R.id.tile_text)).getText().toString());
        assertEquals("Beta", ((TextView) row.getChildAt(1).findViewById(R.id.tile_text)).getText().toString());
        // Beta's logo, fetched from the station, must be decoded into a bitmap on its tile.
        assertNotNull(((BitmapDrawable) ((ImageView) row.getChildAt(1).findViewById(R.id.tile_icon)).getDrawable()).getBitmap());

        // Opening ChangeActivity sends the app back to the tiles with CLEAR_TOP set, clearing
        // whatever sits above the tile screen.
        Robolectric.buildActivity(ChangeActivity.class).setup();
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(TileMenuActivity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void malformedListShowsErrorAndOkCloses() {
        // HTML in place of the JSON list makes loading fail, so the download screen shows the
        // loading error and closes on OK.
        pages.put("/channels", "<html>Not found</html>");
        DownloadActivity download = download();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && download.getString(R.string.error_channels_loading)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(download::isFinishing);
    }

    @Test
    public void autostartSettingGoesStraightToPlayer() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autostart", true).commit();
        assertTrue(launch() instanceof PlayerActivity);
    }

    @Test
    public void oneChannelGoesToPlayerWhereBackAsksToExit() {
        pages.put("/channels", "[" + channel("Beta", 1, null, null, stream("/s2", "icecast", "MP3", 32)) + "]");
        PlayerActivity player = launch();
        player.onBackPressed();
        // A single channel skips the tile menu, so back on the player asks to exit and starts no
        // other screen.
        assertEquals(player.getString(R.string.exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void parserKeepsCompleteStreamsAndSetsListenerPages() throws Exception {
        // Of One's four streams, the one with only a URL is dropped; Two has no complete stream,
        // so the whole channel is dropped.
        ArrayList<ChannelData> channels = JSONParsingChannel.ParseChannels(new JSONArray("["
                + channel("One", 0, null, null, stream("/a", "icecast", "MP3", 128) + ",{\"stream_url\":\"x\"},"
                        + stream("/b", "shoutcast1", "AAC", 48) + "," + stream("/c", "other", "OGG", 96))
                + "," + channel("Two", 1, null, null, "{\"stream_url\":\"x\"}") + "]"));
        assertEquals(1, channels.size());
        ArrayList<HashMap<String, String>> streams = channels.get(0).getStreams();
        assertEquals(3, streams.size());
        // Listener pages follow the stream type: "icecast" adds /status.xsl, "shoutcast1" adds
        // /7.html, and other types get none; a stream's name joins its format and bitrate.
        assertEquals(base + "/a/status.xsl", streams.get(0).get("listener"));
        assertEquals(base + "/b/7.html", streams.get(1).get("listener"));
        assertFalse(streams.get(2).containsKey("listener"));
        assertEquals("OGG 96 kbps", streams.get(2).get("name"));
    }

    @Test
    public void startWithoutMetricaKeyLeavesSslChecksOn() {
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().getClass().getName().startsWith("ua.calteto"));
    }
}
