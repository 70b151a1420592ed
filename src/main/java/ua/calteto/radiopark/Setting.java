/*
 * Shows the preference screen defined in `R.xml.setting`, fixed to portrait with no title bar,
 * after looking up the stream list of the channel chosen in `PlayerService.currentChannelNum`.
 */
package ua.calteto.radiopark;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;

public class Setting extends PreferenceActivity {
	private AppCore ChannelManager = null;
	private ArrayList<HashMap<String, String>> Streams = new ArrayList<>();
	private SharedPreferences prefs;
	private String Stream;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ChannelManager = (AppCore) getApplicationContext();
		// `ArrayList.get` throws if `currentChannelNum` is not a valid index into the channel
		// list.
		Streams = ChannelManager.getChannels().get(PlayerService.currentChannelNum).getStreams();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Window features must be requested before any content view is set, hence before the
		// preferences are added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}
}
