/*
 * Runs the app against a local HTTPS StatsServer and checks its server traffic: the start-up log
 * line with its computed rates, promo and counter popups opened from server answers, ad-unit
 * banners, a log call made before any root view exists, and stored crash traces uploaded in
 * chunks. Every test goes through start(), which owns the setup order: launch the server, trust
 * its keystore, save G.server, start the activity, then wait for the stored best entry. request()
 * and pressClose then inspect what the server recorded and drive the popups. AppUtils statics and
 * the default TLS factory are process-wide, so tearDown puts them back.
 */
package app.cardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.game.widgets.InfoTile;
import gam.kin.pka.crash.CrashReporter;
import gam.kin.pka.game.LobbyScreen;
import gam.kin.pka.overlay.BaseScreen;
import gam.kin.pka.overlay.CounterPopup;
import gam.kin.pka.overlay.PromoView;
import stubs.StatsServer;

/** The statistics/promo server stand-in with the app pointed at it (saved setting G.server). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StatsServerTest {

    private StatsServer server;
    /**
     * These fields capture the static values when the test instance is built, before any test
     * changes them, so tearDown can restore them for the next test in the same JVM.
     */
    private final String backupHost = AppUtils.backupHost, primaryHost = AppUtils.primaryHost, adUnitId = AppUtils.adUnitId;
    /**
     * HttpsURLConnection's default factory is global; start() replaces it, and it is reset after
     * each test.
     */
    private final SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();

    @After
    public void tearDown() {
        if (server != null) server.stop();
        AppUtils.backupHost = backupHost;
        AppUtils.primaryHost = primaryHost;
        AppUtils.adUnitId = adUnitId;
        HttpsURLConnection.setDefaultSSLSocketFactory(tls);
    }

    /**
     * Starts the stand-in with its settings (key, value, ...) and trusts its certificate, saves G.server and the given
     * settings, starts the app and waits until its start-up thread has stored the server's answer, so that thread ends
     * inside the test.
     */
    private MainActivity start(String[] settings, Object... saved) throws Exception {
        Map<String, String> options = new HashMap<>();
        // Settings come as key, value pairs; an odd-length array throws
        // ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < settings.length; i += 2) options.put(settings[i], settings[i + 1]);
        File keystore = new File(System.getProperty("app.out", "target"), "stats.p12");
        options.put("keystore", keystore.getPath());
        // Port 0 lets the system pick a free port, which is read back through server.port().
        server = new StatsServer(0, options);
        server.start();
        // The keystore file is read only after server.start(), so the server must have it in place
        // by then, protected by StatsServer.PASSWORD.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            trusted.load(in, StatsServer.PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // The trust managers know only this keystore, so the app's HTTPS calls made through the
        // default factory accept the local server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        SharedPreferences.Editor ed = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
        ed.putString("G.server", "127.0.0.1:" + server.port());
        for (int i = 0; i < saved.length; i += 2) {
            // A String value is saved with putString, and any other value is cast to Integer, so a
            // value of another type throws ClassCastException.
            if (saved[i + 1] instanceof String) ed.putString((String) saved[i], (String) saved[i + 1]);
            else ed.putInt((String) saved[i], (Integer) saved[i + 1]);
        }
        ed.apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.runUntil(() -> AppUtils.rootView instanceof LobbyScreen && !AppUtils.rootView.loading, 10000);
        SharedPreferences stored = activity.getPreferences(Context.MODE_PRIVATE);
        // The best entry is written from the server's answer, so waiting for it keeps the start-up
        // thread from outliving the test.
        MainActivityTest.runUntil(() -> stored.contains("best"), 10000);
        assertTrue(stored.contains("best"));
        return activity;
    }

    /**
     * Returns the first recorded request with this path whose a0 equals the given value, with null
     * matching any a0, or null if none matches.
     */
    private Map<String, String> request(String path, String a0) {
        for (Map<String, String> r : server.requests()) {
            if (r.get("path").equals(path) && (a0 == null || a0.equals(r.get("a0")))) return r;
        }
        return null;
    }

    /** Presses the popup's close button (kind 24) as a touch does. */
    private static void pressClose(BaseScreen popup) {
        for (int i = 0; i < popup.getChildCount(); i++) {
            View child = popup.getChildAt(i);
            if (child instanceof InfoTile && ((InfoTile) child).getKind() == 24) {
                // A down and an up event at (1,1), in the tile's own coordinates, make a full tap;
                // only direct children of the popup are searched.
                child.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                child.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
                return;
            }
        }
        throw new AssertionError("no close button");
    }

    @Test
    public void startUpLineCarriesTheRatesAndItsPromoOpensAndCloses() throws Exception {
        MainActivity activity = start(new String[] {"promo", "The other game^try it"}, "G.name", "Ann",
                "G.cla1g", 25, "G.cla1w", 13, "G.per2g", 30, "G.per2w", 9, "G.claMg", 20, "G.claMw", 20);
        // The popup counts as shown only once it is both assigned and attached under the root
        // view.
        MainActivityTest.runUntil(() -> AppUtils.rootView.popupScreen instanceof PromoView
                && AppUtils.rootView.popupScreen.getParent() == AppUtils.rootView, 10000);

        Map<String, String> line = request("/durak/log.aspx", "log");
        assertNotNull(line);
        assertTrue(line.get("a1").startsWith("a1, "));
        // 13 of 25 classic level 1, 9 of 30 transfer level 2; 20 network games are not yet counted
        assertEquals("Ann^52^0^0^0^0^30^0^0^", line.get("a2"));
        // The stored best value is the same caret-joined list as the logged line, without the name
        // and the trailing caret.
        assertEquals("52^0^0^0^0^30^0^0", activity.getPreferences(Context.MODE_PRIVATE).getString("best", ""));

        BaseScreen promo = AppUtils.rootView.popupScreen;
        assertTrue(promo instanceof PromoView);
        assertTrue(promo.getParent() == AppUtils.rootView);
        pressClose(promo);
        // Removal from the parent happens on a later looper pass, so the test waits for it instead
        // of asserting at once.
        MainActivityTest.runUntil(() -> promo.getParent() == null, 2000);
        assertEquals(null, AppUtils.rootView.popupScreen);
        assertEquals(null, promo.getParent());
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void countersAnswerAfterAGameOpensTheCounterPopup() throws Exception {
        start(new String[] {"counter", "345"});
        // Unlike a start-up promo, the counter popup is not shown at start and appears only after
        // the gallery status is fetched.
        assertEquals(null, AppUtils.rootView.popupScreen);
        PromoAds.fetchGalleryStatus();
        MainActivityTest.runUntil(() -> AppUtils.rootView.popupScreen instanceof CounterPopup, 5000);
        // The ru-rRU qualifier makes the app send la=ru with the gallery request.
        assertEquals("ru", request("/durak/gallery.aspx", null).get("la"));

        BaseScreen popup = AppUtils.rootView.popupScreen;
        assertTrue(popup instanceof CounterPopup);
        // The test waits until the popup is attached, so the touch reaches a popup that is
        // actually shown.
        MainActivityTest.runUntil(() -> popup.getParent() != null, 1000);
        pressClose(popup);
        MainActivityTest.runUntil(() -> popup.getParent() == null, 2000);
        assertEquals(null, AppUtils.rootView.popupScreen);
    }

    @Test
    public void countersAnswerOutsideTheirCountriesShowsTheServersAdUnitAsABanner() throws Exception {
        MainActivity activity = start(new String[] {"counter", "345", "adunit", "adMob_1_1"});
        // the start-up answer's ad unit shows a banner once the table is not busy; Back closes it
        MainActivityTest.runUntil(() -> AppUtils.rootView.popupScreen instanceof PromoView
                && AppUtils.rootView.popupScreen.getParent() == AppUtils.rootView, 15000);
        BaseScreen startUpBanner = AppUtils.rootView.popupScreen;
        assertTrue(startUpBanner instanceof PromoView);
        activity.onBackPressed();
        // Back clears popupScreen synchronously, while the view is detached on a later pass.
        assertEquals(null, AppUtils.rootView.popupScreen);
        MainActivityTest.runUntil(() -> startUpBanner.getParent() == null, 2000);
        assertEquals(null, startUpBanner.getParent());
        PromoAds.fetchGalleryStatus();
        MainActivityTest.runUntil(() -> AppUtils.rootView.popupScreen instanceof PromoView
                && AppUtils.rootView.popupScreen.getParent() == AppUtils.rootView, 5000);
        ViewGroup promo = AppUtils.rootView.popupScreen;
        assertTrue(promo instanceof PromoView);
        // The second banner's first child is an AdView built from the server's adunit setting.
        assertTrue(promo.getChildAt(0) instanceof AdView);
    }

    @Test
    public void logBeforeTheRootViewIsSetEndsItsThread() throws Exception {
        GameBase root = AppUtils.rootView;
        AppUtils.rootView = null;
        try {
            // the log thread and any thread it starts belong to this group
            ThreadGroup logs = new ThreadGroup("logs");
            // A thread started from caller inherits caller's thread group, so activeCount covers
            // every thread the log call starts.
            Thread caller = new Thread(logs, () -> AppUtils.logError("g_Ld", "early"));
            caller.start();
            caller.join();
            long end = System.currentTimeMillis() + 3000;
            while (logs.activeCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(20);
            assertEquals(0, logs.activeCount());
        } finally {
            AppUtils.rootView = root;
        }
    }

    @Test
    public void storedTraceIsUploadedInChunksAndDeleted() throws Exception {
        File trace = new File(RuntimeEnvironment.getApplication().getFilesDir(), "0303020509.trc");
        trace.getParentFile().mkdirs();
        StringBuilder text = new StringBuilder("Pixel, android 15\r\napp.cardgame, v 1.0\r\npi_user\r\njava.lang.IllegalStateException: boom");
        for (int i = 0; i < 12; i++) text.append("\r\n\tat app.cardgame.GameBase.step").append(i).append("(GameBase.java:").append(100 + i).append(")");
        text.append("\r\n\tat a.b.c(Unknown Source)\r\n\tat a.b.d(Unknown Source)\r\n\tat android.os.Looper.loop(Looper.java:1)");
        try (FileWriter out = new FileWriter(trace)) {
            out.write(text.toString());
        }
        start(new String[0]);
        // a new process lists the stored traces again (the upload waits 3 s after the start)
        Field cached = CrashReporter.class.getDeclaredField("traceFiles");
        cached.setAccessible(true);
        // Clearing the static cache through reflection makes the reporter scan the files directory
        // again.
        cached.set(null, null);
        MainActivityTest.runUntil(() -> !trace.exists() && request("/durak/log.aspx", "log") != null, 10000);
        assertFalse(trace.exists());

        int chunks = 0;
        for (Map<String, String> r : server.requests()) {
            // Chunks belong to this trace when a1 equals its file name without the .trc extension.
            if (r.get("path").equals("/durak/trace.aspx") && "0303020509".equals(r.get("a1"))) chunks++;
        }
        assertTrue(chunks >= 2);
        String uploaded = server.traces().values().iterator().next();
        // The uploaded text starts with an extra CRLF before the device line.
        assertTrue(uploaded.startsWith("\r\nPixel, android 15\r\n"));
        assertTrue(uploaded.contains("step0(GameBase.java:100)\r\n\tat app.cardgame.GameBase.step1("));
        assertTrue(uploaded.contains("step11(GameBase.java:111)"));
        // only the first obfuscated frame is kept
        assertTrue(uploaded.contains("a.b.c(Unknown Source)\r\n\tat android.os.Looper.loop(Looper.java:1)"));
        assertFalse(uploaded.contains("a.b.d"));
    }
}
