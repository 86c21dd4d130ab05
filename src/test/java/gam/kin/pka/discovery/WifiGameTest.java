package gam.kin.pka.discovery;

import static app.cardgame.MainActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.cardgame.AppUtils;
import app.cardgame.MainActivity;
import app.game.widgets.IconButton;
import app.game.widgets.InfoTile;
import app.game.widgets.Strings;
import app.game.widgets.TextInputField;
import gam.kin.pka.game.LobbyScreen;
import gam.kin.pka.overlay.BaseScreen;

/** Network games over Wi-Fi: the app as host and as joiner against a scripted device on loopback. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WifiGameTest {

    /** The other device: speaks the frames on one socket; confirms game frames as the readers do. */
    static final class Peer {
        final Socket socket;
        final List<String> frames = new ArrayList<>();
        /** Sent just before a confirmation, as a host's photo or chat line can come between a move and its "conf_". */
        volatile String beforeConf;
        /** Confirms nothing, as a device whose reader is still busy with an earlier frame. */
        volatile boolean silent;

        Peer(Socket s) {
            socket = s;
            new Thread(() -> {
                try {
                    InputStream in = s.getInputStream();
                    while (true) {
                        byte[] b = PeerConnection.readFrame(in);
                        if (b.length <= 3) break;
                        String f = new String(b, 0, b.length - 3, StandardCharsets.ISO_8859_1);
                        if (!silent && f.length() > 5 && "move answ addd nmov nadd take pere aper chat audi".contains(f.substring(0, 4))) {
                            if (beforeConf != null) send(beforeConf);
                            send("conf_");
                        }
                        synchronized (frames) { frames.add(f); }
                    }
                } catch (Throwable ignored) { }
            }).start();
        }

        /** Not through PeerConnection.writeFrame: its lock and its "conf_" flag are the app's own. */
        synchronized void send(String body) throws Exception {
            OutputStream out = socket.getOutputStream();
            out.write((body + "<X>").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        /** Waits, idling the main looper, for the first frame starting with prefix and takes it. */
        String await(String prefix) throws Exception {
            String[] found = new String[1];
            runUntil(() -> {
                synchronized (frames) {
                    for (String f : frames)
                        if (f.startsWith(prefix)) { found[0] = f; frames.remove(f); return true; }
                }
                return false;
            }, 15000);
            assertNotNull("no frame " + prefix, found[0]);
            return found[0];
        }
    }

    private final List<Socket> sockets = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (Socket s : sockets) s.close();
        PeerConnection.closeAllSockets();
    }

    static void tap(View v) {
        tap(v, 1, 1);
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static InfoTile tile(ViewGroup g, int kind) {
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof InfoTile && ((InfoTile) g.getChildAt(i)).getKind() == kind)
                return (InfoTile) g.getChildAt(i);
        return null;
    }

    /** Starts the app as a new user named name, then chooses Wi-Fi: the NSD lobby. */
    static NsdGameDiscovery openLobby(String name) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> AppUtils.rootView instanceof LobbyScreen && !AppUtils.rootView.loading, 10000);
        AppUtils.playerName = name;
        AppUtils.transferMode = false;
        AppUtils.rootView.openGameType(14);
        runUntil(() -> AppUtils.rootView.currentScreen instanceof NsdGameDiscovery, 3000);
        return (NsdGameDiscovery) AppUtils.rootView.currentScreen;
    }

    static NsdManager nsd() {
        return (NsdManager) AppUtils.rootView.getContext().getSystemService(Context.NSD_SERVICE);
    }

    /** A device on the network asks to join this host; the host answers with the button of that kind. */
    Peer ask(NsdGameDiscovery lobby, String flagAndName, int answer) throws Exception {
        Field f = NsdGameDiscovery.class.getDeclaredField("registrationListener");
        f.setAccessible(true);
        NsdManager.RegistrationListener listener = (NsdManager.RegistrationListener) f.get(lobby);
        runUntil(() -> shadowOf(nsd()).getRegisteredServiceInfo(listener) != null, 5000);
        NsdServiceInfo ad = shadowOf(nsd()).getRegisteredServiceInfo(listener);
        assertEquals("durak_Host", ad.getServiceName());
        Socket s = new Socket(InetAddress.getLoopbackAddress(), ad.getPort());
        sockets.add(s);
        Peer peer = new Peer(s);
        peer.send("join_" + flagAndName);
        runUntil(() -> AppUtils.rootView.joinQuestion != null, 5000);
        assertTrue(AppUtils.rootView.popupScreen == AppUtils.rootView.joinQuestion);
        assertTrue(((TextView) AppUtils.rootView.joinQuestion.getChildAt(0)).getText().toString().startsWith(flagAndName.substring(1) + "  "));
        tap(tile(AppUtils.rootView.joinQuestion, answer));
        assertNull(AppUtils.rootView.joinQuestion);
        return peer;
    }

    Peer join(NsdGameDiscovery lobby, String flagAndName, int count) throws Exception {
        Peer peer = ask(lobby, flagAndName, 50);
        assertTrue(peer.await("stol_").startsWith("stol_" + count + "_Host_"));
        // the host sends the flags once it has counted the newcomer
        peer.await("game_");
        return peer;
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The chat button sits at the top left, its icon in its right half. */
    static void chatButton(ViewGroup game) {
        for (int i = 0; i < game.getChildCount(); i++)
            if (game.getChildAt(i) instanceof IconButton && game.getChildAt(i).getX() < 0) tap(game.getChildAt(i), AppUtils.buttonSize * 1.5f, 1);
    }

    static PeerConnection session(Class<? extends PeerConnection> seat) throws Exception {
        runUntil(() -> seat.isInstance(AppUtils.rootView) && !AppUtils.rootView.loading, 5000);
        assertTrue(seat.isInstance(AppUtils.rootView));
        return (PeerConnection) AppUtils.rootView;
    }

    static void awaitToast(String text) throws Exception {
        runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hostsAPeerAndPlaysARoundEachWay() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        NsdGameDiscovery lobby = openLobby("Host");
        Peer zoe = ask(lobby, "0Zoe", 57);
        assertEquals("join_0_", zoe.await("join_"));
        assertNull(AppUtils.linkThree);

        Peer bob = join(lobby, "1Bob", 2);
        assertEquals("foto_", bob.await("foto_"));
        bob.send("foto_" + new String(png(), StandardCharsets.ISO_8859_1));
        tap(tile(lobby, 15));
        assertEquals("game_0_1_", bob.await("game_0_1"));

        // one more joins and leaves again: he gets no seat
        Peer dan = join(lobby, "1Dan", 3);
        dan.socket.close();
        assertEquals("stol_2_Host_Bob_", bob.await("stol_2"));

        tap(tile(lobby, 3));
        String play = bob.await("play_");
        assertTrue(play, play.matches("play_3_1_0_4_\\d{72}_1Host__1Bob_"));
        bob.send("over_");
        PeerConnection game = session(BluetoothSession.class);
        assertEquals(1, AppUtils.getOwnSeat());
        assertEquals("Bob", game.seatRowThree.getLabelText());
        assertTrue(AppUtils.handThree.occupied && AppUtils.handThree.male && !AppUtils.handTwo.occupied && !AppUtils.handFour.occupied);
        assertTrue(AppUtils.transferMode);
        runUntil(() -> game.seatRowThree.getIconBitmap() != null, 5000);
        assertNotNull(game.seatRowThree.getIconBitmap());

        // the attacker plays a card, the defender takes it, the attacker adds nothing more
        runUntil(() -> !game.busy, 5000);
        if (AppUtils.getAttackerSeat() == 3) {
            int v = AppUtils.handThree.getView(0).getValue();
            bob.send("move_3_" + v + "_");
            runUntil(() -> AppUtils.cardsOnTable.getCard(0) != null && !game.busy, 5000);
            assertEquals(v, AppUtils.cardsOnTable.getCard(0).getValue());
            tap(tile(game, 70));
            assertEquals("take_1_0_", bob.await("take_"));
            runUntil(() -> !game.busy, 5000);
            bob.send("nadd_3_0_");
            runUntil(() -> AppUtils.handOne.getCount() == 7, 5000);
            assertEquals(7, AppUtils.handOne.getCount());
        } else {
            int v = AppUtils.handOne.getView(0).getValue();
            tap(AppUtils.handOne.getView(0));
            assertEquals("move_1_" + v + "_", bob.await("move_"));
            bob.send("take_3_0_");
            runUntil(() -> game.taking && !game.busy, 5000);
            tap(tile(game, 71));
            assertEquals("nadd_1_0_", bob.await("nadd_"));
            runUntil(() -> AppUtils.handThree.getCount() == 7, 5000);
            assertEquals(7, AppUtils.handThree.getCount());
        }

        bob.send("chat_3_0_hello");
        awaitToast("Bob:\r\n\r\nhello");

        // allowed to record, the chat button sends a voice message (the recorder's file stands in)
        Files.write(Paths.get(AppUtils.recordedAudioFile), new byte[] {1, 2, 3});
        chatButton(game);
        assertEquals("audi_1_0_\u0001\u0002\u0003", bob.await("audi_"));

        // the peer is lost: the game ends
        bob.socket.close();
        runUntil(() -> game.gameOver, 5000);
        assertTrue(game.gameOver);
        awaitToast(Strings.get(45));
    }

    @Test
    public void seatsFourAsTwoTeamsAndDealsAgainWhenOneLeaves() throws Exception {
        NsdGameDiscovery lobby = openLobby("Host");
        Peer ann = join(lobby, "0Ann", 2);
        Peer bob = join(lobby, "1Bob", 3);
        Peer cid = join(lobby, "1Cid", 4);
        tap(tile(lobby, 17));
        assertEquals("game_1_0_", cid.await("game_1"));

        tap(tile(lobby, 3));
        String play = cid.await("play_");
        assertTrue(play, play.matches("play_2_0_1_4_\\d{72}_1Host_1Cid_0Ann_1Bob"));
        cid.send("over_");
        assertTrue(ann.await("play_").startsWith("play_3_0_1_"));
        ann.send("over_");
        assertTrue(bob.await("play_").startsWith("play_4_0_1_"));
        bob.send("over_");
        PeerConnection game = session(BluetoothSession.class);
        assertTrue(AppUtils.teamMode);
        assertEquals("Cid", game.seatRowTwo.getLabelText());
        assertEquals("Ann", game.seatRowThree.getLabelText());
        assertEquals("Bob", game.seatRowFour.getLabelText());

        // the host passes a chat line on to the other seats, without waiting for one slow to confirm it
        bob.silent = true;
        cid.send("chat_2_0_hi all");
        assertEquals("chat_2_0_hi all", ann.await("chat_"));
        assertEquals("chat_2_0_hi all", bob.await("chat_"));
        awaitToast("Cid:\r\n\r\nhi all");

        // seat 4 leaves: the others are told; the host's touch deals again for the three left
        bob.socket.close();
        assertEquals("fish_", ann.await("fish_"));
        assertEquals("fish_", cid.await("fish_"));
        runUntil(() -> game.gameOver, 5000);
        tap(game, AppUtils.screenWidth / 2f, AppUtils.screenHeight / 2f);
        play = ann.await("play_");
        assertTrue(play, play.matches("play_3_0_0_4_\\d{72}_1Host__0Ann_1Cid_"));
        ann.send("over_");
        assertTrue(cid.await("play_").startsWith("play_4_0_0_"));
        cid.send("over_");
        runUntil(() -> AppUtils.rootView != game && AppUtils.rootView instanceof BluetoothSession && !AppUtils.rootView.loading, 8000);
        assertTrue(AppUtils.rootView != game);
        assertEquals("Cid", AppUtils.rootView.seatRowFour.getLabelText());
        assertFalse(AppUtils.handTwo.occupied);
    }

    @Test
    public void aPeerLostDuringItsPhotoLeavesTheTable() throws Exception {
        NsdGameDiscovery lobby = openLobby("Host");
        Peer ann = join(lobby, "0Ann", 2);
        Peer bob = join(lobby, "1Bob", 3);
        // Bob's device goes while its photo is on the way: the host counts him gone
        bob.socket.getOutputStream().write(("foto_" + new String(png(), StandardCharsets.ISO_8859_1).substring(0, 20)).getBytes(StandardCharsets.ISO_8859_1));
        bob.socket.close();
        assertEquals("stol_2_Host_Ann_", ann.await("stol_2"));
        lobby.stopAll();
    }

    @Test
    public void aPeerMovedUpASeatAnswersItsNewReader() throws Exception {
        NsdGameDiscovery lobby = openLobby("Host");
        Peer ann = join(lobby, "0Ann", 2);
        Peer bob = join(lobby, "1Bob", 3);
        // Ann leaves before Bob answers the photo request: Bob moves to her seat, whose reader asks again
        ann.socket.close();
        assertEquals("stol_2_Host_Bob_", bob.await("stol_2"));
        bob.await("foto_");
        bob.await("foto_");
        bob.send("foto_" + new String(png(), StandardCharsets.ISO_8859_1));
        tap(tile(lobby, 3));
        assertTrue(bob.await("play_").startsWith("play_3_"));
        bob.send("over_");
        PeerConnection game = session(BluetoothSession.class);
        runUntil(() -> game.seatRowThree.getIconBitmap() != null, 5000);
        assertNotNull(game.seatRowThree.getIconBitmap());
    }

    /** The deck code: the given cards first (seat 1's six, seat 3's six, the trump), then the rest. */
    static String deal(int... first) {
        StringBuilder code = new StringBuilder();
        List<Integer> rest = new ArrayList<>();
        for (int v = 0; v < 36; v++) rest.add(v);
        for (int v : first) { code.append(String.format("%02d", v)); rest.remove(Integer.valueOf(v)); }
        for (int v : rest) code.append(String.format("%02d", v));
        return code.toString();
    }

    @Test
    public void joinsAHostFoundOnTheNetworkAndPlays() throws Exception {
        NsdGameDiscovery lobby = openLobby("Me");
        Files.write(new File(AppUtils.rootView.getContext().getFilesDir(), "foto.png").toPath(), png());
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("durak_Alice");
        found.setServiceType("_http._tcp.");
        shadowOf(nsd()).getDiscoveryListeners("_http._tcp.").get(0).onServiceFound(found);
        ViewGroup rows = (ViewGroup) lobby.boardView.getChildAt(0);
        runUntil(() -> rows.getChildCount() == 1, 3000);
        assertEquals("Alice", ((TextView) rows.getChildAt(0)).getText().toString());
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        tap(tile(lobby, 51));

        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("durak_Alice");
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(server.getLocalPort());
        shadowOf(nsd()).getResolveListeners(found).get(0).onServiceResolved(resolved);

        Socket s = server.accept();
        sockets.add(s);
        server.close();
        Peer alice = new Peer(s);
        assertEquals("join_1Me", alice.await("join_"));
        alice.send("stol_2_Alice_Me_");
        alice.send("foto_");
        assertTrue(alice.await("foto_").startsWith("foto_\u0089PNG"));
        alice.send("game_0_1_");
        runUntil(() -> AppUtils.transferMode, 3000);
        assertTrue(AppUtils.transferMode);

        // Alice holds suit 1 from the eight up, I hold the lowest trump (suit 0) and attack first
        alice.send("play_3_0_0_4_" + deal(9, 13, 21, 25, 29, 33, 0, 5, 17, 6, 10, 14, 32) + "_1Alice__1Me_");
        assertEquals("over_", alice.await("over_"));
        PeerConnection game = session(WifiSession.class);
        assertEquals(3, AppUtils.getOwnSeat());
        assertEquals("Alice", game.seatRowOne.getLabelText());
        assertNotNull(game.seatRowThree.getIconBitmap());
        assertFalse(AppUtils.transferMode);
        assertEquals(3, AppUtils.getAttackerSeat());

        runUntil(() -> !game.busy, 5000);
        // Alice's photo comes before the confirmation of my move: my reader answers it while my move waits
        alice.beforeConf = "foto_1_" + new String(png(), StandardCharsets.ISO_8859_1);
        tap(AppUtils.getCard(3, 5));
        assertEquals("move_3_5_", alice.await("move_"));
        alice.beforeConf = null;
        alice.send("answ_1_9_");
        runUntil(() -> AppUtils.cardsOnTable.getCard(1) != null && !game.busy, 5000);
        assertEquals(9, AppUtils.cardsOnTable.getCard(1).getValue());
        assertNotNull(game.seatRowOne.getIconBitmap());
        tap(tile(game, 71));
        assertEquals("nmov_3_0_", alice.await("nmov_"));

        runUntil(() -> AppUtils.cardsOnTable.countCards() == 0 && !game.busy, 5000);
        alice.send("move_1_13_");
        runUntil(() -> AppUtils.cardsOnTable.getCard(0) != null && !game.busy, 5000);
        tap(AppUtils.getCard(3, 6));
        runUntil(() -> !game.busy, 5000);
        tap(AppUtils.getCard(3, 17));
        assertEquals("answ_3_17_", alice.await("answ_"));
        assertNotNull(AppUtils.getCard(3, 6));
        assertEquals(17, AppUtils.cardsOnTable.getCard(1).getValue());

        alice.send("chat_1_0_hi");
        awaitToast("Alice:\r\n\r\nhi");

        // the chat button asks for a line and sends it to the table
        chatButton(game);
        runUntil(() -> AppUtils.rootView.currentScreen != null, 3000);
        BaseScreen chat = AppUtils.rootView.currentScreen;
        for (int i = 0; i < chat.getChildCount(); i++)
            if (chat.getChildAt(i) instanceof TextInputField) ((TextInputField) chat.getChildAt(i)).setTextValue("good game");
        tap(tile(chat, 87));
        assertEquals("chat_3_0_good game", alice.await("chat_"));
        assertNull(AppUtils.rootView.currentScreen);

        // the host is lost: the game ends
        s.close();
        runUntil(() -> game.gameOver, 5000);
        assertTrue(game.gameOver);
        awaitToast(Strings.get(45));
    }
}
