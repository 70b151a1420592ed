/*
 * Activity that finishes immediately on creation without showing any layout.
 */
package ua.calteto.radiopark;

import android.app.Activity;
import android.os.Bundle;

public class Notifications extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
