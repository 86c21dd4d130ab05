/*
 * Plays internet games through a local GameServer with scripted Member clients at the same table
 * as the app. Each Member connects over loopback, sends its join_ frame and collects incoming
 * frames on its own reader thread. The test thread polls those frames with await, while runUntil
 * keeps the app's looper moving. openLobby points AppUtils.primaryHost at the server only after
 * start-up and before choosing game type 13. The tests cover an owner's table, a member's seat,
 * the owner leaving, a refused join after the deal, relayed moves, chat and an unreachable server.
 */
package gam.kin.pka.discovery;

import static app.cardgame.MainActivityTest.runUntil;
import static gam.kin.pka.discovery.WifiGameTest.png;
import static gam.kin.pka.discovery.WifiGameTest.tap;
import static gam.kin.pka.discovery.WifiGameTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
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
import app.game.widgets.Strings;
import gam.kin.pka.game.LobbyScreen;
import stubs.GameServer;

/** Internet games: the app and scripted members at one table of the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InternetGameTest {

    private GameServer server;
    /**
     * Every member socket is kept here so tearDown closes it, ending the reader threads before the
     * server stops.
     */
    private final List<Socket> sockets = new ArrayList<>();

    /** Another program at the table: one socket to the server, its frames collected as they come. */
    final class Member {
        final Socket socket;
        final List<String> frames = new ArrayList<>();

        Member(String flagAndName) throws Exception {
            socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
            sockets.add(socket);
            new Thread(() -> {
                try {
                    InputStream in = socket.getInputStream();
                    byte[] b;
                    // Frames are read until one of three bytes or fewer arrives, and the last
                    // three bytes of each frame, the <X> end mark, are cut off.
                    while ((b = PeerConnection.readFrame(in)).length > 3) {
                        synchronized (frames) { frames.add(new String(b, 0, b.length - 3, StandardCharsets.ISO_8859_1)); }
                    }
                } catch (Throwable ignored) { }
                // EOF is added on any exit, including a socket closed in tearDown, so the list
                // always records that the reader ended.
                synchronized (frames) { frames.add("EOF"); }
            }).start();
            send("join_" + flagAndName);
        }

        void send(String body) throws Exception {
            socket.getOutputStream().write((body + "<X>").getBytes(StandardCharsets.ISO_8859_1));
        }

        /** The next frame starting with prefix; frames before it are dropped. */
        String await(String prefix) throws Exception {
            String[] found = new String[1];
            runUntil(() -> {
                // frames is shared with the reader thread, so every access holds its lock.
                synchronized (frames) {
                    while (!frames.isEmpty()) {
                        String f = frames.remove(0);
                        if (f.startsWith(prefix)) { found[0] = f; return true; }
                    }
                }
                return false;
            }, 10000);
            assertNotNull("no frame " + prefix, found[0]);
            return found[0];
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort.
        server = new GameServer(0);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        for (Socket s : sockets) s.close();
        server.stop();
        PeerConnection.closeAllSockets();
    }

    static InternetLobby lobby() {
        return AppUtils.rootView.currentScreen instanceof InternetLobby ? (InternetLobby) AppUtils.rootView.currentScreen : null;
    }

    /** Starts the app as a user named name, pointed at the server, then chooses internet. */
    InternetLobby openLobby(String name) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> AppUtils.rootView instanceof LobbyScreen && !AppUtils.rootView.loading, 10000);
        AppUtils.playerName = name;
        AppUtils.playerMale = true;
        // transferMode is reset so that a later true can only come from the table's game_ frame.
        AppUtils.transferMode = false;
        AppUtils.primaryHost = "127.0.0.1:" + server.getPort();
        AppUtils.rootView.openGameType(13);
        runUntil(() -> lobby() != null, 3000);
        return lobby();
    }

    @Test
    public void ownerStartsTheGameAndAMemberLeavingEndsIt() throws Exception {
        // A photo file is written before the app starts, so the app has a picture to send when a
        // member asks for it.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "foto.png").toPath(), png());
        InternetLobby lobby = openLobby("Anna");
        runUntil(() -> lobby.state == 6, 5000);
        assertEquals(6, lobby.state);

        Member boris = new Member("0Boris");
        assertEquals("stol_2_Anna_Boris_", boris.await("stol_"));
        // After the member joins, it is asked for its photo and must answer before the table sends
        // game_.
        assertEquals("foto_", boris.await("foto_"));
        boris.send("foto_" + new String(png(), StandardCharsets.ISO_8859_1));
        assertEquals("game_0_0_", boris.await("game_"));
        tap(tile(lobby, 15));
        // Tile 15 flips the third field of game_ from 0 to 1, the same value that turns
        // AppUtils.transferMode on in the member test.
        assertEquals("game_0_1_", boris.await("game_"));

        tap(tile(lobby, 3));
        String play = boris.await("play_");
        assertTrue(play, play.matches("play_3_1_0_4_\\d{72}_1Anna__0Boris__"));
        boris.send("over_");
        // The owner's game over internet runs in BluetoothSession, as a Bluetooth host's game
        // does.
        runUntil(() -> AppUtils.rootView instanceof BluetoothSession && !AppUtils.rootView.loading, 5000);
        assertTrue(AppUtils.rootView instanceof BluetoothSession);
        assertEquals(1, AppUtils.getOwnSeat());
        assertEquals("Boris", AppUtils.rootView.seatRowThree.getLabelText());
        assertTrue(AppUtils.transferMode);

        // the server hands each seat the others' photos, as a LAN host does
        boris.send("foto_");
        assertTrue(boris.await("foto_").startsWith("foto_1_\u0089PNG"));
        boris.send("foto_");
        runUntil(() -> AppUtils.rootView.seatRowThree.getIconBitmap() != null, 10000);
        assertNotNull(AppUtils.rootView.seatRowThree.getIconBitmap());

        // the table is closed to newcomers once dealt
        assertEquals("join_0_", new Member("1Carl").await("join_"));

        // the first attack goes through the server: relayed to the other seat, confirmed to the sender
        runUntil(() -> !AppUtils.rootView.busy, 5000);
        // Which side attacks first depends on the deal, so both branches are covered. When the app
        // attacks, it sends the first card of its hand; when the member attacks, it receives conf_
        // and the card appears on the table.
        if (AppUtils.getAttackerSeat() == 1) {
            int v = AppUtils.handOne.getView(0).getValue();
            tap(AppUtils.handOne.getView(0));
            assertEquals("move_1_" + v + "_", boris.await("move_"));
        } else {
            int v = AppUtils.handThree.getView(0).getValue();
            boris.send("move_3_" + v + "_");
            assertEquals("conf_", boris.await("conf_"));
            runUntil(() -> AppUtils.cardsOnTable.getCard(0) != null, 5000);
            assertEquals(v, AppUtils.cardsOnTable.getCard(0).getValue());
        }

        // an unconfirmed move would hold the app's writes, and the reader's notice of this line with them
        boris.send("chat_3_0_hi");
        assertEquals("conf_", boris.await("conf_"));
        runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("hi"), 5000);
        // The toast shows the sender's name, a blank line and the chat text.
        assertEquals("Boris:\r\n\r\nhi", ShadowToast.getTextOfLatestToast());

        assertFalse(AppUtils.rootView.gameOver);
        // Closing the member's socket ends the game, with toast entry 45.
        boris.socket.close();
        runUntil(() -> AppUtils.rootView.gameOver && Strings.get(45).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000);
        assertTrue(AppUtils.rootView.gameOver);
        assertEquals(Strings.get(45), ShadowToast.getTextOfLatestToast());

        // a touch for the next game finds no one else dealt in: back to the lobby, owner of a new table
        long t = SystemClock.uptimeMillis();
        // Any ACTION_UP on the root view after the game starts the next one; with no one else at
        // the table, the app goes back to a fresh lobby instead.
        AppUtils.rootView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        runUntil(() -> lobby() != null && lobby().state == 6, 5000);
        assertEquals(6, lobby().state);
    }

    @Test
    public void memberPlaysItsSeatAndTheOwnerLeavingClosesTheTable() throws Exception {
        Member olga = new Member("0Olga");
        // The member connects first, so it owns the table and is listed first in stol_.
        assertEquals("stol_1_Olga_", olga.await("stol_"));
        InternetLobby lobby = openLobby("Ivan");
        assertEquals("stol_2_Olga_Ivan_", olga.await("stol_"));
        runUntil(() -> lobby.state == 7, 5000);
        assertEquals(7, lobby.state);

        olga.send("game_0_1_");
        runUntil(() -> AppUtils.transferMode, 5000);
        assertTrue(AppUtils.transferMode);

        // The owner starts with its own play_ frame, and the app answers with a full play_ line
        // carrying the deal.
        olga.send("play_1_0_4_");
        String play = olga.await("play_");
        assertTrue(play, play.matches("play_1_1_0_4_\\d{72}_0Olga__1Ivan__"));
        runUntil(() -> AppUtils.rootView instanceof WifiSession && !AppUtils.rootView.loading, 5000);
        assertTrue(AppUtils.rootView instanceof WifiSession);
        assertEquals(3, AppUtils.getOwnSeat());
        assertEquals("Olga", AppUtils.rootView.seatRowOne.getLabelText());

        // the owner leaves: "stol_" takes Ivan back to the internet lobby, where he owns a new table
        olga.socket.close();
        // The old lobby object is replaced, so the wait requires a different InternetLobby
        // instance that has reached state 6.
        runUntil(() -> lobby() != null && lobby() != lobby && lobby().state == 6, 10000);
        assertEquals(6, lobby().state);
        Member petr = new Member("1Petr");
        // The app's user is now listed first, so the app owns the new table.
        assertEquals("stol_2_Ivan_Petr_", petr.await("stol_"));
    }

    @Test
    public void ownerLeftAloneKeepsTheTable() throws Exception {
        InternetLobby lobby = openLobby("Anna");
        runUntil(() -> lobby.state == 6, 5000);
        Member boris = new Member("0Boris");
        assertEquals("stol_2_Anna_Boris_", boris.await("stol_"));
        boris.socket.close();
        runUntil(() -> Strings.get(45).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000);
        // The owner's lobby stays at state 6 after the only member leaves, and new members can
        // still join the same table.
        runUntil(() -> lobby.state == 6, 5000);
        assertEquals(6, lobby.state);

        Member carl = new Member("1Carl");
        assertEquals("stol_2_Anna_Carl_", carl.await("stol_"));
        // The looper is idled so the join is fully handled before the start tile is tapped.
        ShadowLooper.idleMainLooper();
        tap(tile(lobby, 3));
        assertTrue(carl.await("play_").startsWith("play_3_"));
    }

    @Test
    public void aServerNotReachedIsOfferedOnTheBoard() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The port is bound and released again, so the app's connection attempt is expected to
        // find no listener and show toast entry 58.
        closed.close();
        Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> AppUtils.rootView instanceof LobbyScreen && !AppUtils.rootView.loading, 10000);
        AppUtils.playerName = "Anna";
        AppUtils.primaryHost = "127.0.0.1:" + closed.getLocalPort();
        AppUtils.rootView.openGameType(13);
        runUntil(() -> lobby() != null, 3000);
        InternetLobby lobby = lobby();
        runUntil(() -> Strings.get(58).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000);
        assertEquals(Strings.get(58), ShadowToast.getTextOfLatestToast());

        // The host is redirected before the board row is clicked, so retrying from the board
        // reaches the working server and opens a table.
        AppUtils.primaryHost = "127.0.0.1:" + server.getPort();
        ViewGroup rows = (ViewGroup) lobby.boardView.getChildAt(0);
        runUntil(() -> rows.getChildCount() == 1, 3000);
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        tap(tile(lobby, 51));
        runUntil(() -> lobby.state == 6, 5000);
        assertEquals(6, lobby.state);
    }
}
