/*
 * Screen with no layout that reloads the channel URL, then forwards to the remembered activity if
 * channels are loaded, or to DownloadActivity otherwise, and closes itself.
 */
package ua.calteto.radiopark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ChangeActivity extends Activity {
    AppCore mAppCore = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mAppCore = (AppCore)getApplicationContext();
        mAppCore.parseLink();

        Intent nextAction;
        if (mAppCore.gotChannels())
        {
            nextAction = new Intent(getBaseContext(), mAppCore.getCurrentActivity());
            // Together these flags bring an existing instance of that activity forward and drop
            // the screens above it, instead of stacking a new copy.
            nextAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else
            nextAction = new Intent(getBaseContext(), DownloadActivity.class);
        startActivity(nextAction);
        finish();
    }
}
