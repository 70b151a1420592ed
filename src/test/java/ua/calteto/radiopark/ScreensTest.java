package ua.calteto.radiopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {
    @Test
    public void infoShowsDescriptionMailAndCopyrightLink() {
        play(0).findViewById(R.id.info).performClick();
        InfoActivity info = nextActivity();
        assertEquals("About Alpha", text(info, R.id.info));
        info.findViewById(R.id.email_second).performClick();
        // The mail link opens a mailto intent on the brand address from resources.
        assertEquals("mailto:" + info.getString(R.string.brand_email), shadowOf(app).getNextStartedActivity().getDataString());
        info.findViewById(R.id.copyright_notice).performClick();
        assertEquals(info.getString(R.string.radiotochka_website), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsShowAutostart() {
        play(0).findViewById(R.id.settings).performClick();
        Setting setting = nextActivity();
        assertFalse(((CheckBoxPreference) setting.findPreference("autostart")).isChecked());
    }

    @Test
    public void notificationsActivityClosesAtOnce() {
        assertTrue(Robolectric.buildActivity(Notifications.class).create().get().isFinishing());
    }

    @Test
    public void notificationShowsTitleAndItsButtonTogglesPlayback() {
        play(0);
        Notification notification = notification();
        View view = notification.contentView.apply(app, null);
        assertEquals("Радио RadioPark", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
        // The subtitle shows the title the stream is announcing.
        assertEquals(streamTitle, ((TextView) view.findViewById(R.id.tvSubtitle)).getText().toString());
        assertEquals(ChangeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The button asks for the service with the toggle action; that intent is delivered by hand
        // twice, with new start ids 3 and 4, once to stop and once to resume.
        view.findViewById(R.id.ivPlay).performClick();
        Intent toggle = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.PLAY_TOGGLE_ACTION, toggle.getAction());
        service.onStartCommand(toggle, 0, 3);
        await(() -> !PlayerService.playerStarted);
        service.onStartCommand(toggle, 0, 4);
        await(() -> PlayerService.playerStarted);
    }
}
