/*
 * Runs the internet lobby over one TCP socket. The constructor posts connectToServer, which
 * connects on a thread with a 10-second timeout to the host and port parsed from
 * AppUtils.primaryHost, then sends the join request. A roster whose first field is 1 makes this
 * member the owner through onActivated(true). Otherwise the stage and players are shown. Only the
 * owner, in state 6, can send the play frame carrying the flags. sendText writes each frame on a
 * fresh thread through AppUtils.linkOne. setDiscovering(true) either reclaims ownership while
 * still linked or lists the server as the board's only entry.
 */
package gam.kin.pka.discovery;

import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.view.View;

import app.cardgame.AppUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The internet lobby (mode 2): one link to the game server at AppUtils.primaryHost ("host:port").
 * Opening it joins the server's table; the first at the table owns it (state 6), sends the flags
 * and starts the game, which the server deals. After a lost link the board offers the server, and
 * choosing it joins again.
 */
public final class InternetLobby extends GameScreen {

    /**
     * Holds at most the one server entry, rebuilt on every setDiscovering(true).
     */
    private final List<NsdServiceInfo> servers = new ArrayList<>();

    public InternetLobby() {
        super(2);
        try {
            // Posted, so the reset layout the constructor posted is in place before the roster.
            new Handler(getContext().getMainLooper()).post(new Runnable() {
                public void run() {
                    connectToServer();
                }
            });
        } catch (Throwable e) {
            AppUtils.logDebug("djo", e.getMessage());
        }
    }

    private void connectToServer() {
        // The waiting state is shown before the connect thread starts.
        setWaiting(true);
        new Thread() {
            public void run() {
                final Socket s = new Socket();

                try {
                    String host = AppUtils.primaryHost;
                    // Splits at the last colon, so "name:4000" gives host "name" and port 4000.
                    // Without a colon, substring throws and the link is reported lost.
                    int colon = host.lastIndexOf(':');
                    s.connect(new InetSocketAddress(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1))), 10000);
                }
                catch (final Throwable ex) {
                    // The socket is closed before the loss is reported, so no half-opened socket
                    // is left behind.
                    PeerConnection.closeSocket(s);
                    onLinkLost();
                    return;
                }

                try {
                    // The same join frame as on a LAN; the server answers with the roster.
                    String[] roster = requestJoin(s, s.getInputStream(), s.getOutputStream());
                    if (roster == null) return;

                    // First at the table: its owner. A roster of one would reset the screen.
                    if (Integer.parseInt(roster[0]) == 1) {
                        onActivated(true);
                    }
                    else {
                        showStage();
                        updatePlayers(roster);
                    }
                    // The reader starts only after the screen has been updated for the roster.
                    startReader();
                }
                catch (final Throwable ex) {
                    PeerConnection.closeSocket(s);
                    onLinkLost();
                    AppUtils.logDebug("djoc", ex.getMessage());
                }
            }
        }.start();
    }

    /**
     * The owner's start: the server shuffles and sends each member its "play_<seat>_...".
     */
    @Override
    void startPlay() {
        try {
            // Outside state 6 the call does nothing, so members that are not the owner cannot
            // start play.
            if (this.state == 6) {
                // For example, with transfer on, team off and variantCode 2, this sends
                // "play_1_0_2_".
                sendText("play_" + (AppUtils.transferMode ? "1_" : "0_") + (AppUtils.teamMode ? "1_" : "0_") + AppUtils.variantCode + "_");
            }
        } catch (Throwable e) {
            AppUtils.reportException("djop", e);
        }
    }

    @Override
    public void onButtonClick(View v, int data) {
        super.onButtonClick(v, data);

        // The board's only entry is the server.
        if (data == 51) {
            // Each press opens a new connection to the server.
            connectToServer();
        }
    }

    @Override
    void sendText(final String message) {
        // Written off the main thread, where most callers are and where Android refuses network.
        new Thread() {
            public void run() {
                try {
                    // Writes only while linkOne is a connected socket. Otherwise the message is
                    // dropped with nothing logged.
                    if (AppUtils.linkOne != null && ((Socket) AppUtils.linkOne).isConnected())
                        PeerConnection.writeFrame(false, message.getBytes(), ((Socket) AppUtils.linkOne).getOutputStream());
                }
                catch (final Throwable ex) {
                    AppUtils.logDebug("djow", ex.getMessage());
                }
            }
        }.start();
    }

    /**
     * Posted, so it follows the reset layout its callers post. Still linked means the others have
     * left: alone at the table, this member owns it again. Without a link the board offers the
     * server.
     */
    @Override
    void setDiscovering(boolean set) {
        // False has nothing to stop in this lobby.
        if (!set) return;

        new Handler(getContext().getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // Still linked: alone at the table, this member takes ownership again instead
                    // of seeing the server entry.
                    if (!PeerConnection.isSocketClosed(AppUtils.linkOne)) {
                        onActivated(true);
                        return;
                    }

                    servers.clear();
                    NsdServiceInfo si = new NsdServiceInfo();
                    // The single entry is the prefix followed by the configured host:port.
                    si.setServiceName("durak_" + AppUtils.primaryHost);
                    servers.add(si);
                    boardView.setEntries(servers);
                }
                catch (final Throwable ex) {
                    AppUtils.logDebug("djoi", ex.getMessage());
                }
            }
        });
    }
}
