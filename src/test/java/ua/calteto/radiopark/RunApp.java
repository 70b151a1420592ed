package ua.calteto.radiopark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as Android would, with Robolectric as the host (see the README's "Run"): starts the
 * manifest's launcher activity, creates each activity and service that the app starts, and prints
 * each screen reached with its visible texts, until nothing new has started for five seconds.
 */
public class RunApp extends Host {
    @Test
    public void run() throws InterruptedException {
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long settled = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < settled) {
            if (next != null) {
                print(Robolectric.buildActivity(classOf(next), next).setup().get());
                settled = System.currentTimeMillis() + 5000;
            }
            await(() -> true);
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) Robolectric.buildService(classOf(service), service).create().startCommand(0, 1);
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(50);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
