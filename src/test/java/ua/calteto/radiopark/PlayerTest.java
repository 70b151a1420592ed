/*
 * Exercises the player screen against the local station: playing and stopping, reconnecting after
 * a stream drops, and picking another stream. It also covers the sample rate chosen from format
 * and bitrate, listener counts from status pages, the cover and vote buttons, the site link, the
 * volume, and phone calls pausing playback. Most tests begin with AppTest.play, so the service is
 * running and the station title is already on screen.
 */
package ua.calteto.radiopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends AppTest {
    @Test
    public void playShowsTitleAndTimeAndStopStops() {
        PlayerActivity player = play(0);
        assertTrue(PlayerService.playerStarted);
        assertEquals(View.VISIBLE, visibility(player, R.id.stop));
        assertEquals(View.INVISIBLE, visibility(player, R.id.play));
        await(() -> text(player, R.id.time).startsWith("0:0"));
        // milliSecondsToTimer gives m:ss under an hour and h:m:ss beyond it: 125000 ms is 2 min 5
        // s, shown as "2:05", and 3723000 ms is 1 h 2 min 3 s, shown as "1:2:03".
        assertEquals("2:05", player.milliSecondsToTimer(125000));
        assertEquals("1:2:03", player.milliSecondsToTimer(3723000));

        player.findViewById(R.id.stop).performClick();
        await(() -> visibility(player, R.id.play) == View.VISIBLE);
        assertFalse(PlayerService.playerStarted);
        // A stop by the user is broadcast with reconnect false; the default here is true, so a
        // missing extra fails the check.
        assertFalse(sent(PlayerService.STOPPED_ACTION).getBooleanExtra(PlayerService.EXTRA_RECONNECT, true));
        assertEquals("", text(player, R.id.title));
    }

    @Test
    public void failedStreamReconnects() {
        PlayerActivity player = play(0);
        // A null title ends the stream's response at the station, so the service sees a failure.
        streamTitle = null;
        await(() -> sent(PlayerService.EXCEPTION_ACTION) != null);
        // The failure broadcast asks for a reconnect and the stop button stays shown; a new title
        // then lets the stream resume.
        assertTrue(sent(PlayerService.EXCEPTION_ACTION).getBooleanExtra(PlayerService.EXTRA_RECONNECT, false));
        assertEquals(View.VISIBLE, visibility(player, R.id.stop));
        streamTitle = "Other - Song";
        await(() -> PlayerService.playerStarted && streamTitle.equals(text(player, R.id.title)));
    }

    @Test
    public void changeButtonListsStreamsAndPlaysThePick() {
        PlayerActivity player = play(0);
        player.findViewById(R.id.change).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // Labels are format then bitrate in kbps, in the order of the channel's streams, so item 1
        // is /s1.
        assertEquals("MP3 128 kbps", items.getItemAtPosition(0));
        assertEquals("AAC 48 kbps", items.getItemAtPosition(1));
        shadowOf(dialog).clickOnItem(1);
        await(() -> ((PlayData) sent(PlayerService.PLAY_ACTION).getParcelableExtra("play_data")).url.endsWith("/s1"));
        // A 48 kbps AAC stream gets 44100, while Beta's 32 kbps MP3 stream in the next test gets
        // 22050.
        assertEquals(44100, ((PlayData) sent(PlayerService.PLAY_ACTION).getParcelableExtra("play_data")).sampleRate);
        await(() -> PlayerService.playerStarted);
    }

    @Test
    public void lowBitrateMp3GetsLowSampleRateAndBadIndexShowsServerError() {
        PlayerActivity player = play(1);
        assertEquals(22050, ((PlayData) sent(PlayerService.PLAY_ACTION).getParcelableExtra("play_data")).sampleRate);

        // Beta has a single stream, so index 5 is out of range: play shows the server error
        // dialog, and OK leaves playback stopped with the play button shown.
        player.streamIndex = 5;
        player.findViewById(R.id.play).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.server_error), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !PlayerService.playerStarted);
        assertEquals(View.VISIBLE, visibility(player, R.id.play));
    }

    @Test
    public void listenersShowWhilePlaying() {
        // The listener page of Alpha's first stream is its URL plus /status.xsl; the
        // current-listeners figure 7 shows as "-7".
        pages.put("/s0/status.xsl", "<html><body><p>Current Listeners: 7</p><p>Peak Listeners: 9</p></body></html>");
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        PlayerActivity player = play(0);
        await(() -> text(player, R.id.listener).trim().equals("-7"));

        // Finds the timer thread the player started during play: it has the default "Timer-" name
        // and did not exist before.
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        // Recreating the activity must end that timer; after that the time label does not move
        // over two idle seconds.
        player.recreate();
        await(() -> !timer.isAlive());
        String time = text(player, R.id.time);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(time, text(player, R.id.time));
    }

    @Test
    public void listenerFigureFromShoutcastPageAndNoneWithoutPage() {
        PlayerActivity player = play(0);
        // For the second stream the page is /7.html, and its figure 12 comes back as "-12"; a page
        // the station answers with 404 gives an empty string.
        pages.put("/s1/7.html", "<html><body>12,1,30,100,12,48,Artist - Song</body></html>");
        player.streamIndex = 1;
        assertEquals("-12", player.fetchListeners(base + "/s1/7.html"));
        assertEquals("", player.fetchListeners(base + "/missing"));
    }

    @Test
    public void coverAndVotes() {
        // The history page gives track 42, so a like goes to the API URL plus /music/42/like/; the
        // vote buttons appear once the track id is known.
        pages.put("/api/music/42/like/", "{\"up\":3,\"down\":1}");
        PlayerActivity player = play(0);
        await(() -> visibility(player, R.id.mLikeImageView) == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(player, R.id.mDislikeImageView));
        ImageView cover = player.findViewById(R.id.imageView1);
        await(() -> !(cover.getDrawable() instanceof BitmapDrawable));

        player.findViewById(R.id.mLikeImageView).performClick();
        // After a like, the counts from the answer show as "За : 3" and "Против : 1", and the like
        // button goes away.
        await(() -> "За : 3".equals(text(player, R.id.text_view_like)));
        assertEquals("Против : 1", text(player, R.id.text_view_dislike));
        assertEquals(View.GONE, visibility(player, R.id.mLikeImageView));

        // An answer that carries a result field is shown as a toast instead of new counts.
        pages.put("/api/music/42/dislike/", "{\"up\":3,\"down\":1,\"result\":\"already voted\"}");
        player.findViewById(R.id.mDislikeImageView).performClick();
        await(() -> "Вы уже проголосовали за эту песню.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void voteButtonsNeedTrackIdAndLikeUrl() {
        PlayerActivity player = play(1);
        // The vote buttons appear only with both a track id and the channel's like API URL: Beta
        // has no API URL at first, the second call has no id, and only the third call has both.
        player.onLinksDownloaded(null, 42L);
        // A condition that is already true makes await idle the main looper once, so posted UI
        // work runs.
        await(() -> true);
        assertEquals(View.GONE, visibility(player, R.id.mLikeImageView));
        app.getChannels().get(1).setmLikeApiUrl(base + "/api");
        player.onLinksDownloaded(null, null);
        await(() -> true);
        assertEquals(View.GONE, visibility(player, R.id.mLikeImageView));
        player.onLinksDownloaded(null, 42L);
        await(() -> visibility(player, R.id.mLikeImageView) == View.VISIBLE);
    }

    @Test
    public void siteLinkOpensBrowser() {
        PlayerActivity player = play(0);
        await(() -> "alpha.example".equals(text(player, R.id.text_view_link)));
        player.findViewById(R.id.text_view_link).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.alpha.example", browser.getDataString());
    }

    @Test
    public void volumeBarAndKeysFollowMusicVolume() {
        PlayerActivity player = play(0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = player.findViewById(R.id.volume_bar);
        // The bar's range is the music stream's maximum and moving the bar sets that volume; a
        // volume key press reads the current volume back into the bar.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(5, bar.getProgress());
    }

    @Test
    public void callStopsPlaybackAndItsEndPlaysAgain() {
        play(0);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
        // The service registers its phone listener after starting, and the same listener must
        // still be in place a second later.
        await(() -> phone.getListener() != null);
        PhoneStateListener listener = phone.getListener();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(listener, phone.getListener());
        // Ringing stops playback and going idle starts it again, after which the notification
        // shows the pause icon.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        await(() -> !PlayerService.playerStarted);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        await(() -> PlayerService.playerStarted);
        ImageView button = notification().contentView.apply(app, null).findViewById(R.id.ivPlay);
        assertEquals(R.drawable.ic_pause_circle, shadowOf(button.getDrawable()).getCreatedFromResId());

        // After onDestroy a further call must change nothing: playback stays off and no broadcast
        // is sent.
        service.onDestroy();
        int sent = shadowOf(app).getBroadcastIntents().size();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(PlayerService.playerStarted);
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }
}
