/*
 * Checks movement between the tile menu and the player. Back on the tiles asks to exit, and a tile
 * or drawer entry picks the matching channel. The drawer's first entry returns to the tiles, and
 * leaving the player with several channels stops playback and leaves an all-channels notification.
 */
package ua.calteto.radiopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class NavigationTest extends AppTest {
    @Test
    public void tileOpensAndPlaysItsChannelAndBackAsksToExit() {
        TileMenuActivity tiles = launch();
        tiles.onBackPressed();
        assertEquals(tiles.getString(R.string.exit2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Tile 1 is Beta, whose only stream is /s2, so the test expects channel number 1 and a
        // play request ending in /s2.
        play(tiles, 1);
        assertEquals(1, PlayerService.currentChannelNum);
        assertTrue(((PlayData) sent(PlayerService.PLAY_ACTION).getParcelableExtra("play_data")).url.endsWith("/s2"));
    }

    @Test
    public void drawerSwitchesChannelsAndReturnsToTiles() {
        TileMenuActivity tiles = launch();
        ListView drawer = tiles.findViewById(R.id.left_drawer);
        assertEquals(tiles.getString(R.string.all_channels), drawer.getItemAtPosition(0));
        // Drawer position 2 is the second channel, Beta, because position 0 is the all-channels
        // entry.
        drawer.performItemClick(null, 2, 2);
        PlayerActivity player = nextActivity();
        assertEquals(1, PlayerService.currentChannelNum);
        // The home button opens the drawer, which animates, so the wait keeps calling
        // computeScroll to move the animation forward.
        player.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        DrawerLayout drawerLayout = player.findViewById(R.id.drawer_layout);
        await(() -> {
            drawerLayout.computeScroll(); // what drawing does on a screen
            return drawerLayout.isDrawerOpen(Gravity.START);
        });

        ((ListView) player.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        // Position 1 is Alpha, so its first stream /s0 starts and the channel number becomes 0.
        await(() -> PlayerService.playerStarted);
        assertEquals(0, PlayerService.currentChannelNum);
        assertTrue(((PlayData) sent(PlayerService.PLAY_ACTION).getParcelableExtra("play_data")).url.endsWith("/s0"));

        ((ListView) player.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
        assertTrue(nextActivity() instanceof TileMenuActivity);
    }

    @Test
    public void backWithSeveralChannelsReturnsToTilesWithChannelsNotification() {
        PlayerActivity player = play(0);
        player.onBackPressed();
        assertTrue(nextActivity() instanceof TileMenuActivity);
        await(() -> !PlayerService.playerStarted);
        android.view.View view = notification().contentView.apply(app, null);
        // With playback stopped, the notification's play button is hidden and the subtitle shows
        // all channels rather than a song.
        assertEquals(android.view.View.INVISIBLE, view.findViewById(R.id.ivPlay).getVisibility());
        assertEquals(app.getString(R.string.all_channels),
                ((android.widget.TextView) view.findViewById(R.id.tvSubtitle)).getText().toString());
    }
}
