/*
 * Plays Bluetooth games against a scripted device on Robolectric's shadowed adapter. openLobby
 * starts the app with the radio off, picks game type 12 and answers the discoverable request. Each
 * test then either hosts a device that connects to the app's server socket, or joins a table found
 * through an ACTION_FOUND broadcast. Device wraps a shadowed BluetoothSocket and exchanges frames
 * that end in <X> with the app. Adapter name, enabled state and open sockets are static across
 * tests, so tearDown stops hosting, restores the adapter and closes all sockets.
 */
package gam.kin.pka.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.cardgame.AppUtils;
import app.cardgame.MainActivity;
import app.cardgame.MainActivityTest;
import gam.kin.pka.game.LobbyScreen;

/** Bluetooth games: the app's lobby and another device on Robolectric's shadowed radio. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BluetoothLinkTest {

    /** The other end of a shadowed BluetoothSocket: what the app writes, and a way to answer. */
    static final class Device {
        /**
         * The fields cross over: in reads what the app writes to its output stream, and out feeds
         * what the app reads from its input stream.
         */
        final InputStream in;
        final OutputStream out;
        final StringBuilder got = new StringBuilder();

        Device(BluetoothSocket s) {
            in = shadowOf(s).getOutputStreamSink();
            out = shadowOf(s).getInputStreamFeeder();
        }

        void send(String body) throws IOException {
            // Each frame ends with <X>, the same mark that await splits on.
            out.write((body + "<X>").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** The next frame starting with prefix; frames before it are dropped. */
        String await(String prefix) throws Exception {
            String[] found = new String[1];
            MainActivityTest.runUntil(() -> {
                try {
                    while (in.available() > 0) got.append((char) in.read());
                } catch (IOException e) {
                    return false;
                }
                // Complete frames are cut off at <X>, and a partial frame stays in got for the
                // next call. For example, with got holding stol_2_Anna_Boris_<X>game_0_0_<X> and
                // prefix game_, the stol_ frame is dropped and game_0_0_ is returned.
                for (int end; (end = got.indexOf("<X>")) >= 0; ) {
                    String f = got.substring(0, end);
                    got.delete(0, end + 3);
                    if (f.startsWith(prefix)) { found[0] = f; return true; }
                }
                return false;
            }, 5000);
            assertNotNull("no frame " + prefix, found[0]);
            return found[0];
        }
    }

    private BluetoothAdapter adapter;
    private BluetoothLink link;

    @After
    public void tearDown() {
        // link stays null if openLobby failed before finding the screen, so hosting is turned off
        // only when a link exists.
        if (link != null) link.setHosting(false);
        BluetoothLink.restoreAdapter();
        PeerConnection.closeAllSockets();
    }

    /**
     * Starts the app as Anna with the radio off, chooses Bluetooth, and answers the discoverable
     * request as the system does: radio on, result 600.
     */
    BluetoothLink openLobby() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.runUntil(() -> AppUtils.rootView instanceof LobbyScreen && !AppUtils.rootView.loading, 10000);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The radio starts off and the name is set to Phone, so the tests can later see the
        // adapter put back in exactly this state.
        shadowOf(adapter).setEnabled(false);
        adapter.setName("Phone");
        AppUtils.playerName = "Anna";
        AppUtils.playerMale = true;
        AppUtils.transferMode = false;
        AppUtils.rootView.openGameType(12);
        MainActivityTest.runUntil(() -> AppUtils.rootView.currentScreen instanceof BluetoothLink, 3000);
        link = (BluetoothLink) AppUtils.rootView.currentScreen;

        ShadowActivity.IntentForResult request;
        // Started requests are drained in order until the discoverable one; any request before it
        // is discarded, and a null means none was found.
        do request = shadowOf(app.get()).getNextStartedActivityForResult();
        while (request != null && !BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(request.intent.getAction()));
        assertNotNull(request);
        assertEquals(600, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertEquals(160760, request.requestCode);
        // The adapter is enabled before the result is delivered, as the system would have done by
        // then.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.get()).receiveResult(request.intent, 600, null);
        ShadowLooper.idleMainLooper();
        return link;
    }

    @Test
    public void hostsADeviceThatAsksToJoinAndGivesTheAdapterBack() throws Exception {
        openLobby();
        // While hosting, the adapter's name becomes durak_ followed by the player name.
        assertEquals("durak_Anna", adapter.getName());
        assertTrue(adapter.isDiscovering());
        MainActivityTest.runUntil(() -> link.serverSocket != null, 5000);

        // deviceConnected hands the shadowed server socket a client, which the app accepts as if a
        // remote device had connected.
        BluetoothSocket s = shadowOf(link.serverSocket).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        Device boris = new Device(s);
        boris.send("join_0Boris");
        MainActivityTest.runUntil(() -> AppUtils.rootView.joinQuestion != null, 5000);
        WifiGameTest.tap(WifiGameTest.tile(AppUtils.rootView.joinQuestion, 50));
        assertEquals("stol_2_Anna_Boris_", boris.await("stol_"));
        // The accepted socket becomes the app's link for seat three, and discovery stops once the
        // table is full.
        assertSame(s, AppUtils.linkThree);
        assertFalse(adapter.isDiscovering());
        assertEquals("game_0_0_", boris.await("game_"));

        WifiGameTest.tap(WifiGameTest.tile(link, 3));
        String play = boris.await("play_");
        // The guest's answer over_ is what moves the host into BluetoothSession.
        assertTrue(play, play.matches("play_3_0_0_4_\\d{72}_1Anna__0Boris_"));
        boris.send("over_");
        MainActivityTest.runUntil(() -> AppUtils.rootView instanceof BluetoothSession && !AppUtils.rootView.loading, 5000);
        assertEquals(1, AppUtils.getOwnSeat());
        assertEquals("Boris", AppUtils.rootView.seatRowThree.getLabelText());

        BluetoothLink.restoreAdapter();
        // restoreAdapter brings back the name and the disabled radio recorded before hosting, even
        // though the test had switched the radio on.
        assertEquals("Phone", adapter.getName());
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void joinsATableFoundByDiscovery() throws Exception {
        openLobby();
        BluetoothDevice olga = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(olga).setName("durak_Olga");
        // A found device whose name starts with durak_ shows up as one row on the board.
        link.getContext().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, olga));
        ViewGroup rows = (ViewGroup) link.boardView.getChildAt(0);
        MainActivityTest.runUntil(() -> rows.getChildCount() == 1, 3000);
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        WifiGameTest.tap(WifiGameTest.tile(link, 51));

        // the shadowed device hands out one socket for every service record
        BluetoothSocket s = olga.createRfcommSocketToServiceRecord(UUID.randomUUID());
        Device host = new Device(s);
        assertEquals("join_1Anna", host.await("join_"));
        // Joining leaves the adapter name unchanged, unlike hosting.
        assertEquals("Phone", adapter.getName());
        host.send("stol_2_Olga_Anna_");
        // The link reaches state 7 once the host's stol_ frame has been handled.
        MainActivityTest.runUntil(() -> link.state == 7, 5000);
        assertSame(s, AppUtils.linkOne);

        // The deal code comes from AppUtils.buildShuffledCode with its first six characters cut
        // off.
        host.send("play_3_0_0_4_" + AppUtils.buildShuffledCode().substring(6) + "_1Olga__1Anna_");
        assertEquals("over_", host.await("over_"));
        MainActivityTest.runUntil(() -> AppUtils.rootView instanceof WifiSession && !AppUtils.rootView.loading, 5000);
        // The joining side plays in WifiSession from seat 3, with the host shown in seat row one.
        assertEquals(3, AppUtils.getOwnSeat());
        assertEquals("Olga", AppUtils.rootView.seatRowOne.getLabelText());
    }
}
