package ua.calteto.radiopark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does Android's part for the app under Robolectric: creates what the app starts, runs its looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected AppCore app;

    @Before
    public void findApp() {
        app = (AppCore) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, letting background work go on. */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Does the host's part for the next activity the app started: creates, starts and resumes it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T nextActivity() {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return (T) Robolectric.buildActivity(classOf(next[0]), next[0]).setup().get();
    }

    /** Does the host's part for the next service the app started. */
    protected PlayerService nextService() {
        Intent next = shadowOf(app).getNextStartedService();
        Service service = Robolectric.buildService(classOf(next), next).create().startCommand(0, 1).get();
        return (PlayerService) service;
    }

    @SuppressWarnings("unchecked")
    static <T> Class<T> classOf(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
