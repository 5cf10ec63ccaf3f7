/*
 * Replays the app's launch chain as the device would: it asks the package manager for the launcher
 * intent, builds that activity, then keeps following whichever activity each screen starts. After
 * each screen it polls the shadow activity for a started intent for up to five seconds, which
 * covers the splash screens that start their successor after a delay on a background thread. The
 * chain ends at Main or when nothing is started, and the test checks the screen order and that the
 * drum view shows kit one.
 */
package net.galronor.games.drumprodigy.lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the device would: the launcher's intent from the manifest, then, after each
 * screen's wait, the activity that screen asked for, until the drum screen is up.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsBothSplashScreensThenTheDrumScreenWithKitOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry decides the first screen.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<String> screens = new ArrayList<>();
        Activity screen = null;
        while (intent != null) {
            // The intent's component names the class to build, and asSubclass fails fast if it is
            // not an Activity.
            Class<? extends Activity> next =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(next, intent).setup().get();
            screens.add(next.getSimpleName());
            System.out.println("Screen up: " + next.getSimpleName());
            // Cleared so the loop ends if this screen starts nothing in time.
            intent = null;
            // Main is never polled, since it is the last screen and waiting there would only burn
            // the full five seconds.
            for (long end = System.nanoTime() + 5_000_000_000L;
                    intent == null && !(screen instanceof Main) && System.nanoTime() < end; ) {
                Thread.sleep(100);
                intent = shadowOf(screen).getNextStartedActivity();
            }
        }
        assertEquals(Arrays.asList("ObtuseSplash", "Splash", "Main"), screens);
        assertEquals(R.drawable.drum_kit_1,
                shadowOf(screen.findViewById(R.id.drums_main).getBackground()).getCreatedFromResId());
    }
}
