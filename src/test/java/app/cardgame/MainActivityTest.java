/*
 * Starts MainActivity under Robolectric and checks two things: start-up ends in a ready
 * LobbyScreen with every card loaded, and stopping the activity survives a screen whose stopAll
 * throws. runUntil is the shared wait used by every test class here. With the looper paused,
 * queued main-thread work only runs when a test advances the looper, while the app's background
 * threads keep running on real time.
 */
package app.cardgame;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import gam.kin.pka.game.LobbyScreen;
import gam.kin.pka.overlay.BaseScreen;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {

    /** Runs the main looper and lets the start-up thread work until the condition holds. */
    public static void runUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is wall-clock time, and on timeout the method simply returns, so callers
        // check the condition again with an assertion afterwards.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass advances the paused main looper by 100 ms of simulated time and runs the
            // messages due in that window; the 20 ms real sleep then gives background threads time
            // to post more work.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void startsIntoAGameAgainstTheComputer() throws Exception {
        // setup() drives the activity through create, start, resume and visible before the wait
        // begins.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> AppUtils.rootView instanceof LobbyScreen && !AppUtils.rootView.loading, 10000);
        assertTrue(AppUtils.rootView instanceof LobbyScreen);
        assertTrue(AppUtils.loadBitmaps(controller.get()));
        for (Card card : AppUtils.cards) assertTrue(card != null);
    }

    @Test
    public void stopReachesTheFrameworkWhenAnEarlierStepThrows() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> AppUtils.rootView instanceof LobbyScreen && !AppUtils.rootView.loading, 10000);
        // The replacement screen's stopAll always throws, so the stop path meets a failure before
        // it reaches the framework call.
        AppUtils.rootView.currentScreen = new BaseScreen(0) {
            @Override
            public void stopAll() {
                throw new IllegalStateException("release failed");
            }
        };
        // the framework throws if onStop skips super.onStop
        controller.pause().stop();
        // stop() rethrows anything that escapes onStop, so this test passes only if onStop catches
        // the exception and still calls super.onStop. The last check shows the failing screen was
        // left in place rather than cleared.
        assertTrue(AppUtils.rootView.currentScreen != null);
    }
}
