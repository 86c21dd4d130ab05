/*
 * Runs the lobby of a multiplayer card game over Bluetooth or java.net sockets, both for a host
 * and for a joining client, and hands the open links to a game session when play starts. A host
 * reaches state 6 through onActivated. admitPeer then seats each accepted join in linkThree,
 * linkFour or linkTwo and starts a reader for that slot, which asks for the peer's photo; the host
 * broadcasts the roster and the mode flags. A client joins through requestJoin and reads linkOne
 * in startReader, where roster, flag and play frames drive its stage (state 7) and its session.
 * Frames are a four-letter command plus '_', with the payload from byte 5. Reader loops run while
 * their thread field is non-null, and view work is posted to the main looper.
 */
package gam.kin.pka.discovery;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.cardgame.AppUtils;
import app.cardgame.GameBase;
import app.cardgame.MainActivity;
import app.cardgame.R;
import gam.kin.pka.overlay.BaseScreen;
import app.game.widgets.BoardView;
import app.game.widgets.InfoTile;
import app.game.widgets.ProgressView;
import app.game.widgets.Strings;
import app.game.widgets.VoicePlayer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

public class GameScreen extends BaseScreen {
    /**
     * Shown only in the reset layout (state 5), where resetLayout adds it back and clears it with
     * reset().
     */
    BoardView boardView;
    /**
     * admitPeer polls joinAnswered and then reads joinAccepted. dispatchCommand sets joinAnswered
     * by itself when the string is too short or a join question is already open, which leaves
     * joinAccepted false, so that join is refused.
     */
    boolean joinAnswered, joinAccepted;
    /**
     * Kinds 17 and 18 show team mode off and on. applyFlags, updatePlayers and showStage set the
     * kind as well as a press.
     */
    private InfoTile teamsButton;
    private InfoTile gameTypeButton;
    /**
     * Kind 3 starts play; onButtonClick turns it to kind 1 before calling startPlay.
     */
    private InfoTile startButton;
    /**
     * Moves between kind 1 in the reset layout, kind 40 on a stage (go back) and kind 51, which
     * onMessage sets and whose press shows the wait overlay.
     */
    private InfoTile joinOrLeaveButton;
    ProgressView waitOverlay;
    /**
     * 5 is the reset or discovery layout, 6 the host's stage entered from onActivated, and 7 the
     * client's stage entered in updatePlayers when a roster arrives in state 5. Host-only work
     * such as sendFlags, sendRoster, startPlay and the mode toggles checks for 6.
     */
    int state = 5;
    /**
     * Taken from the first roster field; while it is below 4, team mode is forced off and the
     * toggle refuses it.
     */
    private int playerCount = 0;
    Thread acceptThread = null;
    Thread spareThread = null;
    /**
     * Client reader of linkOne. Each reader loop tests its own field on every pass, so setting the
     * field to null ends that loop once its pending readFrame returns.
     */
    Thread link1Thread = null;
    /**
     * Host readers for linkTwo, linkThree and linkFour, one per slot.
     */
    private Thread link2Thread = null;
    private Thread link3Thread = null;
    private Thread link4Thread = null;
    /** The frame that a reader read after its socket moved up a slot, for the new reader of that slot. */
    private byte[] movedFrame3 = null, movedFrame4 = null;
    /**
     * 1 means Bluetooth sockets and the Bluetooth adapter; any other value treats every link as a
     * java.net.Socket. It also picks the icon and the session kind.
     */
    private int mode;

    /**
     * Set by startSession before it calls stopAll, so stopAll stops the readers but leaves the
     * sockets open for the new session.
     */
    boolean started = false;
    /**
     * Decoded on the first draw and reused afterwards.
     */
    private Bitmap icon;
    private TextView rosterText;
    /**
     * nameOne belongs to linkTwo, nameTwo to linkThree and nameThree to linkFour. Each keeps the
     * one-character flag from the join frame in front: sendRoster drops it, while the play frame
     * keeps it.
     */
    String nameOne = "", nameTwo = "", nameThree = "";
    /**
     * Each is filled by its slot's reader from the peer's photo reply. startSession puts them on
     * the seat rows once the session screen has appeared.
     */
    private Bitmap photoOne = null;
    private Bitmap photoTwo = null;
    private Bitmap photoThree = null;

    /**
     * Example message: team and transfer mode give "game_1_1_". applyFlags reads the first
     * character of the first two fields.
     */
    private void sendFlags() {
        // Only the host sends flags; a client receives them in its reader and applies them in
        // applyFlags.
        if (this.state == 6) {
            sendText("game_" + (AppUtils.teamMode ? "1_" : "0_") + (!AppUtils.transferMode ? "0_" : "1_"));
        }
    }

    @Override
    public void onButtonClick(View button, int tag) {
        // A mode toggle breaks out of the switch to reach sendFlags below; every other case
        // returns.
        switch (tag) {
            case 3:
                try {
                    if (this.state != 6) {
                        return;
                    }
                    // Kind 1 has no case here, so a repeated press of the same tile does nothing.
                    this.startButton.setKind(1);
                    startPlay();
                    return;
                } catch (Throwable e) {
                    AppUtils.logDebug("djb", e.getMessage());
                    return;
                }
            case 15:
            case 16:
                try {
                    if (this.state != 6) {
                        return;
                    }
                    // Tag 15 turns transfer mode on and switches the button to 16, so the next
                    // press turns it off again.
                    AppUtils.transferMode = tag != 16;
                    ((InfoTile) button).setKind(!AppUtils.transferMode ? 15 : 16);
                    // Break rather than return, so the new flags go out below.
                    break;
                } catch (Throwable e) {
                    AppUtils.logDebug("djb", e.getMessage());
                    return;
                }
            case 17:
            case 18:
                try {
                    if (this.state != 6) {
                        return;
                    }
                    // Team mode can only change with four players.
                    if (this.playerCount < 4) {
                        return;
                    }
                    // Tag 17 turns team mode on and shows 18; tag 18 turns it off and shows 17.
                    AppUtils.teamMode = tag != 18;
                    ((InfoTile) button).setKind(!AppUtils.teamMode ? 17 : 18);
                    break;
                } catch (Throwable e) {
                    AppUtils.logDebug("djb", e.getMessage());
                    return;
                }
            case 40:
                try {
                    AppUtils.rootView.goBack(true);
                    return;
                } catch (Throwable e) {
                    AppUtils.logDebug("djb", e.getMessage());
                    return;
                }
            case 51:
                try {
                    // Puts the tile back to kind 1 and shows the progress overlay.
                    this.joinOrLeaveButton.setKind(1);
                    setWaiting(true);
                    return;
                } catch (Throwable e) {
                    AppUtils.logDebug("djb", e.getMessage());
                    return;
                }
            default:
                return;
        }
        // Reached only from the transfer and team toggles, so connected clients learn the new
        // flags at once.
        try {
            sendFlags();
        } catch (Throwable e) {
            AppUtils.logDebug("djb", e.getMessage());
        }
    }

    void sendPhoto(Object socket) {
        try {
            // The photo is foto.png in the app's files directory, scaled to fit AppUtils.photoSize
            // on both sides.
            File file = new File(getContext().getFilesDir(), "foto.png");
            if (file.exists()) {
                Bitmap bmp = AppUtils.decodeFileScaled(file.getAbsolutePath(), AppUtils.photoSize, AppUtils.photoSize);
                if (bmp != null) {
                    PeerConnection.sendImage("foto_", 5, bmp, socket);
                    return;
                }
            }
        } catch (Throwable e) {
            AppUtils.logDebug("djmf", e.getMessage());
        }
        // Reached when the file is missing, when decoding gives null or when any step throws.
        // "foto_0_" has '0' as its sixth byte, which the host readers take as no image.
        sendText("foto_0_");
    }

    /**
     * Any non-empty message turns the join-or-leave button into kind 51; pressing it shows the wait
     * overlay.
     */
    @Override
    public void onMessage(String text) {
        if (text != null && text.length() > 0) {
            this.joinOrLeaveButton.setKind(51);
        }
    }

    @Override
    protected void onActivated(boolean newState) {
        // Only the first activation in state 5 turns this device into a host; a later activation,
        // or a client in state 7, changes nothing.
        if (newState && this.state == 5) {
            setDiscovering(false);
            this.state = 6;
            showStage();
        }
    }

    void applyFlags(final String[] parts) {
        // Called from a reader thread, so the flag and tile updates are posted to the main thread.
        new Handler(AppUtils.rootView.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // For "game_1_0_" the payload "1_0_" splits to ["1","0"], because split drops
                    // the trailing empty string; that gives team mode on and transfer mode off. An
                    // empty part makes charAt throw, and the catch below logs it.
                    if (parts.length < 2) {
                        AppUtils.logError("dJ_Mg", "arr");
                        return;
                    }
                    AppUtils.teamMode = parts[0].charAt(0) == '1';
                    AppUtils.transferMode = parts[1].charAt(0) == '1';
                    GameScreen.this.teamsButton.setKind(!AppUtils.teamMode ? 17 : 18);
                    GameScreen.this.gameTypeButton.setKind(!AppUtils.transferMode ? 15 : 16);
                } catch (Throwable e) {
                    AppUtils.logDebug("djmg", e.getMessage());
                }
            }
        });
    }

    void startSession(final String[] tokens, final int kind) {
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // String.split drops trailing empty strings, so when the last names are empty
                    // the array is shorter. Fewer than 8 tokens is logged and nothing starts.
                    if (tokens.length < 8) {
                        AppUtils.logError("djmp", "arr_" + tokens.length);
                    } else {
                        // The first token is the seat: the host passes 1, and each peer passes the
                        // number that follows "play_".
                        int seat = Integer.parseInt(tokens[0]);
                        if (seat < 1 || seat > 4) {
                            AppUtils.logError("djmp", "ind_" + seat);
                            return;
                        }
                        GameScreen.this.started = true;
                        GameScreen.this.stopAll();
                        // Tokens 5 to 7 and an optional ninth are the seats' names. For example,
                        // with tokens 5 to 7 "a", "b", "c" and no ninth, they are "a_b_c__".
                        String names = tokens[5] + "_" + tokens[6] + "_" + tokens[7] + "_" + (tokens.length >= 9 ? tokens[8] : "") + "_";
                        final GameBase startRoot = AppUtils.rootView;
                        PeerConnection session = null;
                        // The seat picks which PeerConnection subclass is built. Seats outside 1
                        // to 4 returned above, so session always has a value when showScreen runs.
                        switch (seat) {
                            case 1:
                                session = new BluetoothSession(GameScreen.this.getContext(), kind, names);
                                break;
                            case 2:
                                session = new InternetSession(GameScreen.this.getContext(), kind, names);
                                break;
                            case 3:
                                session = new WifiSession(GameScreen.this.getContext(), kind, names);
                                break;
                            case 4:
                                session = new LanSession(GameScreen.this.getContext(), kind, names);
                                break;
                        }
                        ((MainActivity) GameScreen.this.getContext()).showScreen(session, tokens[1] + "_" + tokens[2] + "_" + tokens[3] + "_" + tokens[4] + "_");
                        // Only the host holds peer photos, so only state 6 waits for the screen
                        // swap.
                        if (GameScreen.this.state == 6) {
                            new Thread() {
                                public void run() {
                                    try {
                                        // Wait until the new screen has replaced the root view, then hand over the photos.
                                        for (int count = 0; startRoot == AppUtils.rootView && count < 300; count++) {
                                            try {
                                                Thread.sleep(300);
                                            } catch (Throwable e) {
                                            }
                                        }
                                        // The loop ends once the root view changes, or after 300
                                        // tries of 300 ms (about 90 seconds). Either way the
                                        // photos are posted for whatever root view is current at
                                        // that point.
                                        new Handler(GameScreen.this.getContext().getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                try {
                                                    // Seats map as linkTwo to the left seat at 270
                                                    // degrees, linkThree to the top at 0, and linkFour
                                                    // to the right at 90. Each needs both the link and a
                                                    // received photo.
                                                    if (!(AppUtils.linkTwo == null || GameScreen.this.photoOne == null)) {
                                                        AppUtils.rootView.seatRowTwo.setIconImage(GameScreen.this.photoOne, 270.0f);
                                                    }
                                                    if (!(AppUtils.linkThree == null || GameScreen.this.photoTwo == null)) {
                                                        AppUtils.rootView.seatRowThree.setIconImage(GameScreen.this.photoTwo, 0.0f);
                                                    }
                                                    if (!(AppUtils.linkFour == null || GameScreen.this.photoThree == null)) {
                                                        AppUtils.rootView.seatRowFour.setIconImage(GameScreen.this.photoThree, 90.0f);
                                                    }
                                                } catch (Throwable e) {
                                                    AppUtils.reportException("djmp3", e);
                                                }
                                            }
                                        });
                                    } catch (Throwable e) {
                                        AppUtils.reportException("djmp2", e);
                                    }
                                }
                            }.start();
                        }
                    }
                } catch (Throwable e) {
                    AppUtils.reportException("djmp", e);
                }
            }
        });
    }

    /**
     * The first character picks the command and the rest is its argument; "x12" runs 'x' with
     * "12". Strings shorter than 2 characters, or a pending root action, set joinAnswered
     * instead.
     */
    void dispatchCommand(String str) {
        if (str.length() < 2) {
            this.joinAnswered = true;
            return;
        }
        // In admitPeer's call the first character is the '1' or '0' flag from the join frame and
        // the rest is the player's name; askToJoin receives the two separately.
        GameBase root = AppUtils.rootView;
        if (root.joinQuestion != null) {
            this.joinAnswered = true;
        } else {
            root.askToJoin(str.charAt(0), str.substring(1));
        }
    }

    void updatePlayers(final String[] parts) {
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    int i;
                    StringBuilder sb;
                    // Fewer than three parts means no name besides the host's; the host's own
                    // "stol_1_H_" gives ["1","H"]. The screen then goes back to discovery with
                    // toast 45.
                    if (parts.length < 3) {
                        GameScreen.this.setWaiting(false);
                        GameScreen.this.resetLayout();
                        GameScreen.this.setDiscovering(true);
                        AppUtils.showToast(45, 0);
                        return;
                    }
                    // A client's first roster moves it from the reset layout to its stage.
                    if (GameScreen.this.state == 5) {
                        GameScreen.this.state = 7;
                        GameScreen.this.showStage();
                        try {
                            Thread.sleep(100);
                        } catch (Throwable th) {
                        }
                    }
                    // The blank line under the header is dropped when fewer than seven text lines
                    // fit. Example: width 900, height 1000, button 100 and text size 60 give cs
                    // 100 and free height 1000 - 200 - 100 - 300 = 400; (400 - 40) / 60 = 6, so
                    // the compact form is used.
                    float cs = GameScreen.this.getWidth() / 9.0f;
                    double freeHeight = GameScreen.this.getHeight() - 2.0f * cs - cs - AppUtils.buttonSize * 3;
                    boolean isMini = false;
                    if ((float) (freeHeight - AppUtils.buttonSize * 0.4d) / AppUtils.baseTextSize < 7.0f) {
                        isMini = true;
                    }
                    int oldCount = GameScreen.this.playerCount;
                    GameScreen.this.playerCount = Integer.parseInt(parts[0]);
                    sb = new StringBuilder(Strings.get(69) + "\r\n" + (isMini ? "" : "\r\n"));
                    int nextRow = 1;
                    int row = 1;
                    // Names come from parts[1] onward. ["2","H","B"] gives the lines "1 - H", "2 -
                    // B", "3 -" with the text of string 67, and an empty "4 -".
                    while (row <= GameScreen.this.playerCount && row < parts.length) {
                        sb.append(String.format(Locale.US, "%d - %s \r\n", row, parts[row]));
                        row++;
                        nextRow = row;
                    }
                    if (nextRow <= 4) {
                        sb.append(String.format(Locale.US, "%d - %s \r\n", nextRow, Strings.get(67)));
                        nextRow++;
                    }
                    i = nextRow;
                    while (i <= 4) {
                        sb.append(String.format(Locale.US, "%d -    \r\n", i));
                        i++;
                    }
                    GameScreen.this.rosterText.setText(sb.toString());
                    // Team mode needs four players; onButton refuses to set it below four.
                    if (GameScreen.this.playerCount < 4) {
                        AppUtils.teamMode = false;
                        GameScreen.this.teamsButton.setKind(17);
                    }
                    // A higher count means someone joined. The host resends the flags so the
                    // newcomer has them; a client plays the knock sound.
                    if (oldCount < GameScreen.this.playerCount) {
                        if (GameScreen.this.state == 6) {
                            GameScreen.this.sendFlags();
                        } else {
                            VoicePlayer.playResource(R.raw.knock);
                        }
                    }
                } catch (Throwable e) {
                    AppUtils.logDebug("djms", e.getMessage());
                }
            }
        });
    }

    @Override
    public void stopAll() {
        try {
            // The interrupt is tried, and the field is nulled so that the loop testing it ends
            // after its current read.
            if (this.link1Thread != null) {
                try {
                    this.link1Thread.interrupt();
                } catch (Throwable th) {
                }
                this.link1Thread = null;
            }
            if (this.link2Thread != null) {
                try {
                    this.link2Thread.interrupt();
                } catch (Throwable th) {
                }
                this.link2Thread = null;
            }
            if (this.link3Thread != null) {
                try {
                    this.link3Thread.interrupt();
                } catch (Throwable th) {
                }
                this.link3Thread = null;
            }
            if (this.link4Thread != null) {
                try {
                    this.link4Thread.interrupt();
                } catch (Throwable th) {
                }
                this.link4Thread = null;
            }
            if (this.waitOverlay != null) {
                this.waitOverlay.setActive(false);
            }
            setHosting(false);
            setDiscovering(false);
            // After a session has started the sockets belong to it, so sockets are closed, and in
            // mode 1 the adapter restored, only while still in the lobby.
            if (!this.started) {
                PeerConnection.closeAllSockets();
                if (1 == this.mode) {
                    BluetoothLink.restoreAdapter();
                }
            }
        } catch (Throwable e) {
            AppUtils.logDebug("djcl", e.getMessage());
        }
    }

    void sendText(String str) {
        // Throws NullPointerException unless overridden.
        throw null;
    }

    /**
     * Does nothing in this class, as setDiscovering also does; calls to either take effect only
     * through an override.
     */
    void setHosting(boolean flag) {
    }

    /**
     * Returns to state 5 with no players, showing the board, the join tile as kind 1 and the wait
     * overlay.
     */
    void resetLayout() {
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    GameScreen.this.playerCount = 0;
                    GameScreen.this.state = 5;
                    GameScreen.this.removeAllViews();
                    GameScreen.this.addView(GameScreen.this.boardView);
                    GameScreen.this.boardView.reset();
                    GameScreen.this.addView(GameScreen.this.joinOrLeaveButton);
                    GameScreen.this.joinOrLeaveButton.setKind(1);
                    GameScreen.this.addView(GameScreen.this.waitOverlay);
                } catch (Throwable e) {
                    AppUtils.logDebug("djls", e.getMessage());
                }
            }
        });
    }

    void setDiscovering(boolean flag) {
    }

    /**
     * Runs on its own thread because it sleeps while waiting for each peer. unacknowledgedPeers starts at
     * 3 when linkTwo is set, 2 when only linkFour is set, otherwise 1. Each peer's reader lowers
     * it by one when that peer acknowledges the play frame.
     */
    void startPlay() {
        new Thread() {
            public void run() {
                try {
                    if (GameScreen.this.state == 6) {
                        AppUtils.unacknowledgedPeers = 1;
                        if (AppUtils.linkTwo != null) {
                            AppUtils.unacknowledgedPeers = 3;
                        } else if (AppUtils.linkFour != null) {
                            AppUtils.unacknowledgedPeers = 2;
                        }
                        // Example: with shuffled code C, playerMale true, playerName "H" and only
                        // linkThree set, named "xB", cards is C + "_1H__xB_". A missing link
                        // leaves its name empty.
                        String cards = AppUtils.buildShuffledCode() + (AppUtils.playerMale ? "_1" : "_0") + AppUtils.playerName + "_" + (AppUtils.linkTwo != null ? GameScreen.this.nameOne : "") + "_" + (AppUtils.linkThree != null ? GameScreen.this.nameTwo : "") + "_" + (AppUtils.linkFour != null ? GameScreen.this.nameThree : "");
                        // After each send, wait until the peer's reader acknowledges by changing the counter.
                        if (AppUtils.linkTwo != null) {
                            // The counter is read before the send, so an acknowledgement that
                            // arrives at once still differs from it.
                            int counter = AppUtils.unacknowledgedPeers;
                            // Peers get seat numbers 2, 3 and 4 in the prefix, in the order
                            // linkTwo, linkThree, linkFour. The same shuffled code goes to every
                            // peer, so all devices deal alike.
                            PeerConnection.sendBytes(false, ("play_2_" + cards).getBytes(), AppUtils.linkTwo);
                            // Waits at most 200 × 50 ms, that is 10 seconds, for each peer. After
                            // a timeout the next peer and then the session still go ahead.
                            for (int count = 0; counter == AppUtils.unacknowledgedPeers && count < 200; count++) {
                                try {
                                    Thread.sleep(50);
                                } catch (Throwable th) {
                                }
                            }
                        }
                        if (AppUtils.linkThree != null) {
                            int counter = AppUtils.unacknowledgedPeers;
                            PeerConnection.sendBytes(false, ("play_3_" + cards).getBytes(), AppUtils.linkThree);
                            for (int count = 0; counter == AppUtils.unacknowledgedPeers && count < 200; count++) {
                                try {
                                    Thread.sleep(50);
                                } catch (Throwable th) {
                                }
                            }
                        }
                        if (AppUtils.linkFour != null) {
                            int counter = AppUtils.unacknowledgedPeers;
                            PeerConnection.sendBytes(false, ("play_4_" + cards).getBytes(), AppUtils.linkFour);
                            for (int count = 0; counter == AppUtils.unacknowledgedPeers && count < 200; count++) {
                                try {
                                    Thread.sleep(50);
                                } catch (Throwable th) {
                                }
                            }
                        }
                        // The host starts its own session with the same tokens under seat number
                        // 1. kind is 1 in mode 1 and 3 in any other mode.
                        GameScreen.this.startSession(("1_" + cards).split("_"), 1 != GameScreen.this.mode ? 3 : 1);
                    }
                } catch (Throwable e) {
                    AppUtils.reportException("djps", e);
                }
            }
        }.start();
    }

    void setWaiting(final boolean flag) {
        // Posted through the root view's context, so any thread may call it.
        new Handler(AppUtils.rootView.getContext().getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    GameScreen.this.waitOverlay.setActive(flag);
                } catch (Throwable e) {
                    AppUtils.logDebug("dJ_Sp", e.getMessage());
                }
            }
        });
    }

    /**
     * Client-side reader for linkOne. In mode 1 the link is a BluetoothSocket, otherwise a
     * java.net.Socket; the same rule holds for all four readers.
     */
    void startReader() {
        if (this.link1Thread != null) {
            this.link1Thread = null;
        }
        this.link1Thread = new Thread() {
            public void run() {
                try {
                    if (AppUtils.linkOne == null) {
                        AppUtils.logError("djr1", "so1_mo_" + GameScreen.this.mode);
                        return;
                    }
                    InputStream in;
                    OutputStream out;
                    try {
                        if (1 == GameScreen.this.mode) {
                            if (!((BluetoothSocket) AppUtils.linkOne).isConnected()) {
                                AppUtils.logError("djr12b", "con");
                                return;
                            } else {
                                in = ((BluetoothSocket) AppUtils.linkOne).getInputStream();
                                out = ((BluetoothSocket) AppUtils.linkOne).getOutputStream();
                            }
                        } else if (!((Socket) AppUtils.linkOne).isConnected()) {
                            AppUtils.logError("djr12", "con");
                            return;
                        } else {
                            in = ((Socket) AppUtils.linkOne).getInputStream();
                            out = ((Socket) AppUtils.linkOne).getOutputStream();
                        }
                    } catch (Throwable e) {
                        AppUtils.reportException("djr13", e);
                        return;
                    }
                    while (GameScreen.this.link1Thread != null) {
                        byte[] buf = PeerConnection.readFrame(in);
                        // The counted length leaves out the frame's last three bytes. Below 5
                        // there is no full command, and that is handled as the host leaving.
                        int length = buf.length - 3;
                        String command;
                        if (length < 5) {
                            // If the socket is already closed the thread just ends; otherwise it
                            // is closed, and the device goes back to hosting and discovery with
                            // toast 45.
                            if (!(AppUtils.linkOne == null || PeerConnection.isSocketClosed(AppUtils.linkOne))) {
                                PeerConnection.closeSocket(AppUtils.linkOne);
                                GameScreen.this.setWaiting(false);
                                GameScreen.this.resetLayout();
                                GameScreen.this.setHosting(true);
                                GameScreen.this.setDiscovering(true);
                                AppUtils.showToast(45, 1);
                                return;
                            }
                            return;
                        } else if (length == 5) {
                            if (buf[0] == 'f' && buf[1] == 'o' && buf[2] == 't' && buf[3] == 'o') {
                                GameScreen.this.sendPhoto(AppUtils.linkOne);
                            }
                        } else if (buf[0] == 's' && buf[1] == 't' && buf[2] == 'o' && buf[3] == 'l') {
                            // Roster and flag payloads begin after the five-byte prefix. Frames
                            // with any other command are skipped, and the loop reads on.
                            command = new String(buf, 5, length - 5);
                            GameScreen.this.updatePlayers(command.split("_"));
                        } else if (buf[0] == 'g' && buf[1] == 'a' && buf[2] == 'm' && buf[3] == 'e') {
                            command = new String(buf, 5, length - 5);
                            GameScreen.this.applyFlags(command.split("_"));
                        } else if (buf[0] == 'p' && buf[1] == 'l' && buf[2] == 'a' && buf[3] == 'y') {
                            // The acknowledgement is written before the session starts so the
                            // host's reader for this link can count unacknowledgedPeers down. The thread
                            // returns after this; the socket now belongs to the session.
                            PeerConnection.writeFrame(false, "over_".getBytes(), out);
                            command = new String(buf, 5, length - 5);
                            GameScreen.this.startSession(command.split("_"), GameScreen.this.mode != 1 ? 3 : 1);
                            return;
                        }
                    }
                } catch (Throwable e) {
                    AppUtils.logDebug("djr1", e.getMessage());
                }
            }
        };
        this.link1Thread.start();
    }

    void startLink2Reader() {
        if (this.link2Thread != null) {
            this.link2Thread = null;
        }
        this.link2Thread = new Thread() {
            public void run() {
                try {
                    if (AppUtils.linkTwo == null) {
                        AppUtils.logError("djr2", "so2_mo_" + GameScreen.this.mode);
                        return;
                    }
                    // Kept so the loop can tell later whether the slot-three shift has moved this
                    // socket into linkFour.
                    Object link = AppUtils.linkTwo;
                    InputStream in;
                    OutputStream out;
                    try {
                        if (1 == GameScreen.this.mode) {
                            if (!((BluetoothSocket) AppUtils.linkTwo).isConnected()) {
                                AppUtils.logError("djr22b", "con");
                                return;
                            } else {
                                in = ((BluetoothSocket) AppUtils.linkTwo).getInputStream();
                                out = ((BluetoothSocket) AppUtils.linkTwo).getOutputStream();
                            }
                        } else if (!((Socket) AppUtils.linkTwo).isConnected()) {
                            AppUtils.logError("djr22", "con");
                            return;
                        } else {
                            in = ((Socket) AppUtils.linkTwo).getInputStream();
                            out = ((Socket) AppUtils.linkTwo).getOutputStream();
                        }
                    } catch (Throwable e) {
                        AppUtils.reportException("djr23", e);
                        return;
                    }
                    // Each host-side reader first asks its peer for a photo. Its reply fills the
                    // photo for this slot: linkTwo into photoOne, linkThree into photoTwo,
                    // linkFour into photoThree.
                    PeerConnection.writeFrame(false, "foto_".getBytes(), out);
                    while (GameScreen.this.link2Thread != null) {
                        byte[] buf = PeerConnection.readFrame(in);
                        // After such a move this thread gives the frame it has just read to the
                        // new slot-four reader through movedFrame4 and ends, so the socket keeps a
                        // single reader.
                        if (link == AppUtils.linkFour) {
                            GameScreen.this.movedFrame4 = buf;
                            return;
                        }
                        int length = buf.length - 3;
                        if (length >= 5) {
                            if (length == 5) {
                                if (buf[0] == 'o' && buf[1] == 'v' && buf[2] == 'e' && buf[3] == 'r') {
                                    // A bare acknowledgement from this peer after the play frame
                                    // lowers unacknowledgedPeers, which releases the matching wait in
                                    // startPlay. The thread then ends and leaves the socket to the
                                    // session.
                                    AppUtils.unacknowledgedPeers--;
                                    return;
                                }
                            } else if (buf[0] == 'f' && buf[1] == 'o' && buf[2] == 't' && buf[3] == 'o') {
                                // A reply whose sixth byte is '0' ("foto_0_") carries no image,
                                // and the stored photo is left unchanged. Either way the flags are
                                // rebroadcast, so the peer gets them once it has answered.
                                if (buf[5] != '0') {
                                    GameScreen.this.photoOne = BitmapFactory.decodeByteArray(buf, 5, length - 5);
                                }
                                GameScreen.this.sendFlags();
                            }
                        } else {
                            // The peer left: its socket is closed and the roster is resent. Unlike
                            // slots three and four, no other peer moves in.
                            if (!(AppUtils.linkTwo == null || PeerConnection.isSocketClosed(AppUtils.linkTwo))) {
                                PeerConnection.closeSocket(AppUtils.linkTwo);
                                GameScreen.this.sendRoster();
                            }
                            return;
                        }
                    }
                } catch (Throwable e) {
                    AppUtils.logDebug("djr2", e.getMessage());
                }
            }
        };
        this.link2Thread.start();
    }

    void startLink3Reader() {
        if (this.link3Thread != null) {
            this.link3Thread = null;
        }
        // a socket moved up from slot four is still read by that slot's reader until its next frame
        final Thread previous = this.link4Thread;
        this.link3Thread = new Thread() {
            public void run() {
                try {
                    if (AppUtils.linkThree == null) {
                        AppUtils.logError("djr3", "so3_mo_" + GameScreen.this.mode);
                        return;
                    }
                    InputStream in;
                    OutputStream out;
                    try {
                        if (1 == GameScreen.this.mode) {
                            if (!((BluetoothSocket) AppUtils.linkThree).isConnected()) {
                                AppUtils.logError("djr32b", "con");
                                return;
                            } else {
                                in = ((BluetoothSocket) AppUtils.linkThree).getInputStream();
                                out = ((BluetoothSocket) AppUtils.linkThree).getOutputStream();
                            }
                        } else if (!((Socket) AppUtils.linkThree).isConnected()) {
                            AppUtils.logError("djr32", "con");
                            return;
                        } else {
                            in = ((Socket) AppUtils.linkThree).getInputStream();
                            out = ((Socket) AppUtils.linkThree).getOutputStream();
                        }
                    } catch (Throwable e) {
                        AppUtils.reportException("djr33", e);
                        return;
                    }
                    // The photo request goes out before the join on the previous reader. The
                    // peer's reply is the frame that wakes that reader, which then hands the frame
                    // over and returns.
                    PeerConnection.writeFrame(false, "foto_".getBytes(), out);
                    if (previous != null) previous.join();
                    while (GameScreen.this.link3Thread != null) {
                        // A handed-over frame is used once; after that the socket is read again.
                        byte[] buf = GameScreen.this.movedFrame3 != null ? GameScreen.this.movedFrame3 : PeerConnection.readFrame(in);
                        GameScreen.this.movedFrame3 = null;
                        int length = buf.length - 3;
                        if (length >= 5) {
                            if (length == 5) {
                                if (buf[0] == 'o' && buf[1] == 'v' && buf[2] == 'e' && buf[3] == 'r') {
                                    AppUtils.unacknowledgedPeers--;
                                    return;
                                }
                            } else if (buf[0] == 'f' && buf[1] == 'o' && buf[2] == 't' && buf[3] == 'o') {
                                if (buf[5] != '0') {
                                    GameScreen.this.photoTwo = BitmapFactory.decodeByteArray(buf, 5, length - 5);
                                }
                                GameScreen.this.sendFlags();
                            }
                        } else {
                            // Peer left: shift the remaining peers down one seat.
                            if (!(AppUtils.linkThree == null || PeerConnection.isSocketClosed(AppUtils.linkThree))) {
                                PeerConnection.closeSocket(AppUtils.linkThree);
                                // Reassign linkThree before calling startLink3Reader, since the
                                // new thread reads AppUtils.linkThree when it runs. The thread
                                // returning here ends the old loop.
                                AppUtils.linkThree = AppUtils.linkFour;
                                // With no peer waiting in slot four, the host goes back to the
                                // reset layout and restarts discovery.
                                if (AppUtils.linkThree == null) {
                                    GameScreen.this.resetLayout();
                                    GameScreen.this.setDiscovering(true);
                                    AppUtils.showToast(45, 1);
                                    return;
                                }
                                GameScreen.this.nameTwo = GameScreen.this.nameThree;
                                GameScreen.this.startLink3Reader();
                                // Nulling link4Thread stops the old slot-four loop at its next
                                // check. Its reader hands the frame it still waits for to the new
                                // reader, so the moved socket is read by one thread at a time.
                                if (GameScreen.this.link4Thread != null) {
                                    GameScreen.this.link4Thread = null;
                                }
                                // The socket is parked in linkFour before startLink4Reader so the
                                // new reader finds it. link2Thread and linkTwo are cleared only
                                // afterwards, and the roster then counts the peer once.
                                AppUtils.linkFour = AppUtils.linkTwo;
                                if (AppUtils.linkFour != null) {
                                    GameScreen.this.nameThree = GameScreen.this.nameOne;
                                    GameScreen.this.startLink4Reader();
                                    if (GameScreen.this.link2Thread != null) {
                                        GameScreen.this.link2Thread = null;
                                    }
                                    AppUtils.linkTwo = null;
                                }
                                GameScreen.this.sendRoster();
                            }
                            return;
                        }
                    }
                } catch (Throwable e) {
                    AppUtils.logDebug("djr3", e.getMessage());
                }
            }
        };
        this.link3Thread.start();
    }

    void startLink4Reader() {
        if (this.link4Thread != null) {
            this.link4Thread = null;
        }
        // a socket moved from linkTwo is still read by that slot's reader until its next frame
        final Thread previous = this.link2Thread;
        this.link4Thread = new Thread() {
            public void run() {
                try {
                    if (AppUtils.linkFour == null) {
                        AppUtils.logError("djr4", "so4_mo_" + GameScreen.this.mode);
                        return;
                    }
                    // Kept so the loop can tell whether the slot-three shift has moved this socket
                    // into linkThree.
                    Object link = AppUtils.linkFour;
                    InputStream in;
                    OutputStream out;
                    try {
                        if (1 == GameScreen.this.mode) {
                            if (!((BluetoothSocket) AppUtils.linkFour).isConnected()) {
                                AppUtils.logError("djr42b", "con");
                                return;
                            } else {
                                in = ((BluetoothSocket) AppUtils.linkFour).getInputStream();
                                out = ((BluetoothSocket) AppUtils.linkFour).getOutputStream();
                            }
                        } else if (!((Socket) AppUtils.linkFour).isConnected()) {
                            AppUtils.logError("djr42", "con");
                            return;
                        } else {
                            in = ((Socket) AppUtils.linkFour).getInputStream();
                            out = ((Socket) AppUtils.linkFour).getOutputStream();
                        }
                    } catch (Throwable e) {
                        AppUtils.reportException("djr43", e);
                        return;
                    }
                    PeerConnection.writeFrame(false, "foto_".getBytes(), out);
                    if (previous != null) previous.join();
                    while (GameScreen.this.link4Thread != null) {
                        byte[] buf = GameScreen.this.movedFrame4 != null ? GameScreen.this.movedFrame4 : PeerConnection.readFrame(in);
                        GameScreen.this.movedFrame4 = null;
                        // The socket now sits in slot three, so the frame goes to that slot's new
                        // reader and this thread ends.
                        if (link == AppUtils.linkThree) {
                            GameScreen.this.movedFrame3 = buf;
                            return;
                        }
                        int length = buf.length - 3;
                        if (length >= 5) {
                            if (length == 5) {
                                if (buf[0] == 'o' && buf[1] == 'v' && buf[2] == 'e' && buf[3] == 'r') {
                                    AppUtils.unacknowledgedPeers--;
                                    return;
                                }
                            } else if (buf[0] == 'f' && buf[1] == 'o' && buf[2] == 't' && buf[3] == 'o') {
                                if (buf[5] != '0') {
                                    GameScreen.this.photoThree = BitmapFactory.decodeByteArray(buf, 5, length - 5);
                                }
                                GameScreen.this.sendFlags();
                            }
                        } else if (AppUtils.linkFour != null) {
                            if (!PeerConnection.isSocketClosed(AppUtils.linkFour)) {
                                PeerConnection.closeSocket(AppUtils.linkFour);
                                // Same shift as in the slot-three reader: a waiting linkTwo peer
                                // and its name move into slot four, and the linkTwo reader and
                                // field are cleared. The roster is resent even when nothing moved
                                // in.
                                AppUtils.linkFour = AppUtils.linkTwo;
                                if (AppUtils.linkFour != null) {
                                    GameScreen.this.nameThree = GameScreen.this.nameOne;
                                    GameScreen.this.startLink4Reader();
                                    if (GameScreen.this.link2Thread != null) {
                                        GameScreen.this.link2Thread = null;
                                    }
                                    AppUtils.linkTwo = null;
                                }
                            }
                            GameScreen.this.sendRoster();
                            return;
                        } else {
                            return;
                        }
                    }
                } catch (Throwable e) {
                    AppUtils.logDebug("djr4", e.getMessage());
                }
            }
        };
        this.link4Thread.start();
    }

    /**
     * Sends the join frame on a new link to a host and reads the answer. An accepted join is
     * answered with the roster ("stol_..."): the link becomes linkOne and the roster's parts are
     * returned. Otherwise the link is closed and reported lost, and null is returned.
     */
    String[] requestJoin(Object socket, InputStream in, OutputStream out) {
        // Example: playerMale true and name "B" send "join_1B".
        String msg = "join_" + (AppUtils.playerMale ? "1" : "0") + AppUtils.playerName;
        PeerConnection.writeFrame(false, msg.getBytes(), out);

        byte[] frame = PeerConnection.readFrame(in);
        int length = frame.length - 3;

        // A refusal "join_0_" fails the prefix test. A length below 6 means there is no roster
        // payload after "stol_".
        if (length < 6 || !(frame[0] == 's' && frame[1] == 't' && frame[2] == 'o' && frame[3] == 'l')) {
            PeerConnection.closeSocket(socket);
            onLinkLost();
            return null;
        }

        setWaiting(false);
        // The link becomes the client's linkOne only after acceptance; startReader then reads it.
        // A reply "stol_2_H_B_" returns ["2","H","B"].
        AppUtils.linkOne = socket;
        return new String(frame, 5, length - 5).split("_");
    }

    /**
     * The host's side of one join request on a newly accepted link: reads the "join_" frame, asks
     * the person (the join question) and seats an accepted player. Returns false when a refusal
     * cannot be written, which ends the accept loop.
     */
    boolean admitPeer(Object s, InputStream in, OutputStream out) {
        byte[] frame = PeerConnection.readFrame(in);
        // The first seven bytes must hold "join_", the flag and at least one name character. A
        // shorter or differently prefixed frame is closed without a reply, and the accept loop
        // goes on.
        byte[] prefix = new byte[7];
        int length = frame.length - 3;

        if (length < prefix.length) { PeerConnection.closeSocket(s); return true; }

        System.arraycopy(frame, 0, prefix, 0, prefix.length);

        /* a client asks to join with a frame starting with "join" */
        if (!(prefix[0] == 'j' && prefix[1] == 'o' && prefix[2] == 'i' && prefix[3] == 'n'))
            { PeerConnection.closeSocket(s); return true; }

        // This equals length - 5, the counted bytes after "join_".
        int nameLength = length - prefix.length + 2;
        // The name spans offset 5 up to length, so it starts with the client's sound
        // flag; e.g. a counted "join_1ab" gives "1ab".
        String name = new String(frame, prefix.length - 2, nameLength);

        if (name.length() < 2) { PeerConnection.closeSocket(s); return true; }

        // Both flags are reset, so the wait below ends only after a fresh
        // onActivated call stores the answer in joinAccepted.
        joinAccepted = false;
        joinAnswered = false;
        // If a join question is already open, dispatchCommand sets joinAnswered at once and
        // joinAccepted stays false, so this request is refused.
        dispatchCommand(name);

        /* wait until the join request has been answered */
        while (!joinAnswered)
            try { Thread.sleep(500); } catch (Throwable ex) { }

        // Slots fill in the order linkThree, linkFour, linkTwo, each with its own
        // name field and reader, and the first accepted player also stops
        // discovery. When all three are taken, the player gets "join_0_", which a
        // client rejects because it lacks the "stol" prefix. A failed refusal
        // write ends the whole accept loop.
        if (joinAccepted)
            if (AppUtils.linkThree == null) {
                setDiscovering(false);
                // The link and name are stored before sendRoster, which counts the filled slots
                // and reads their names. The reader starts after the roster, and its first step is
                // the photo request.
                AppUtils.linkThree = s;
                nameTwo = name;

                sendRoster();
                startLink3Reader();
            }
            else if (AppUtils.linkFour == null) {
                AppUtils.linkFour = s;
                nameThree = name;

                sendRoster();
                startLink4Reader();
            }
            else if (AppUtils.linkTwo == null) {
                AppUtils.linkTwo = s;
                nameOne = name;

                sendRoster();
                startLink2Reader();
            }
            else {
                if (!PeerConnection.writeFrame(false, "join_0_".getBytes(), out)) return false;

                PeerConnection.closeSocket(s);
            }
        else {
            if (!PeerConnection.writeFrame(false, "join_0_".getBytes(), out)) return false;

            PeerConnection.closeSocket(s);
        }
        return true;
    }

    /**
     * Called when a join gets no roster reply. It hides the wait overlay, shows toast 58 and turns
     * hosting and discovery back on.
     */
    void onLinkLost() {
        setWaiting(false);
        AppUtils.showToast(58, 1);
        setHosting(true);
        setDiscovering(true);
    }

    /**
     * Host only. The format is stol_<total>_<playerName>_ followed by the names of linkThree,
     * linkFour and linkTwo, each without its first character. An empty name throws and is
     * reported. Example: playerName "H" and only linkThree named "xB" give "stol_2_H_B_".
     */
    void sendRoster() {
        try {
            if (this.state != 6) {
                return;
            }
            StringBuilder buf = new StringBuilder(AppUtils.playerName + "_");
            int total = 1;
            if (AppUtils.linkThree != null) {
                total++;
                buf.append(this.nameTwo.substring(1));
                buf.append("_");
            }
            if (AppUtils.linkFour != null) {
                total++;
                buf.append(this.nameThree.substring(1));
                buf.append("_");
            }
            if (AppUtils.linkTwo != null) {
                total++;
                buf.append(this.nameOne.substring(1));
                buf.append("_");
            }
            // Example: with linkThree "xB" and linkFour "yC" set, total 3 gives "stol_3_H_B_C_".
            String str = "stol_" + total + "_" + buf.toString();
            sendText(str);
            // Dropping "stol_" lets the host draw its own roster through the same path that
            // clients use.
            updatePlayers(str.substring(5).split("_"));
        } catch (Throwable e) {
            AppUtils.reportException("djsd", e);
        }
    }

    void showStage() {
        // Rebuilds the stage for states 6 and 7 with the roster, both toggles and the join tile as
        // kind 40. Only the host gets the start tile, and only a client gets the wait overlay.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    GameScreen.this.setWaiting(false);
                    GameScreen.this.removeAllViews();
                    GameScreen.this.addView(GameScreen.this.rosterText);
                    GameScreen.this.addView(GameScreen.this.teamsButton);
                    GameScreen.this.teamsButton.setKind(17);
                    GameScreen.this.addView(GameScreen.this.gameTypeButton);
                    GameScreen.this.addView(GameScreen.this.joinOrLeaveButton);
                    GameScreen.this.joinOrLeaveButton.setKind(40);
                    if (GameScreen.this.state == 6) {
                        GameScreen.this.addView(GameScreen.this.startButton);
                        GameScreen.this.startButton.setKind(3);
                    }
                    if (GameScreen.this.state == 7) {
                        GameScreen.this.addView(GameScreen.this.waitOverlay);
                        GameScreen.this.setWaiting(true);
                    }
                } catch (Throwable e) {
                    AppUtils.logDebug("djss", e.getMessage());
                }
            }
        });
    }

    GameScreen(int mode) {
        super(2);
        try {
            // Layout is measured in cs, one ninth of the width. The three tiles stack with gaps of
            // a fifth of a button. Example: width 900, height 1600 and button 100 give cs 100 and
            // tiles starting at y 1210, 1330 and 1450, so the last one ends at 1550, half a cs
            // above the bottom.
            float cs = getWidth() / 9.0f;
            float height = getHeight();
            float gapY = AppUtils.buttonSize / 5.0f;
            float y = height - cs / 2.0f - AppUtils.buttonSize * 3 - gapY * 2.0f;
            float x = 3.0f * cs;
            float width = 5.5f * cs;
            this.rosterText = AppUtils.createTextView(null, x, cs, width, 4.0f * cs, "", 6, true);
            float boardHeight = (float) (height - 1.5d * cs - 1.2d * AppUtils.buttonSize);
            this.boardView = AppUtils.createBoardView(null, this, x, cs, width, boardHeight);
            float buttonWidth = 4.5f * cs;
            this.teamsButton = AppUtils.createPanel(null, this, x, y, buttonWidth, AppUtils.buttonSize, 17, R.drawable.but_1);
            y += AppUtils.buttonSize + gapY;
            // Transfer mode carries over from the previous screen, while team mode is cleared
            // below.
            this.gameTypeButton = AppUtils.createPanel(null, this, x, y, buttonWidth, AppUtils.buttonSize, AppUtils.transferMode ? 16 : 15, R.drawable.but_2);
            float sideX = 7.5f * cs;
            this.startButton = AppUtils.createPanel(null, this, sideX + AppUtils.buttonSize / 9.0f, y, AppUtils.buttonSize, AppUtils.buttonSize, 3, R.drawable.but_r);
            y += AppUtils.buttonSize + gapY;
            this.joinOrLeaveButton = AppUtils.createPanel(null, this, x, y, buttonWidth, AppUtils.buttonSize, 1, R.drawable.but_1);
            this.waitOverlay = AppUtils.createProgress(null, sideX + AppUtils.buttonSize / 4.0f, y + AppUtils.buttonSize / 4.0f, AppUtils.buttonSize / 2.0f, AppUtils.buttonSize / 2.0f);
            // Each new screen starts with team mode off and no open sockets.
            AppUtils.teamMode = false;
            // Sockets are closed and the adapter restored whatever the mode, before the new mode
            // is stored.
            PeerConnection.closeAllSockets();
            BluetoothLink.restoreAdapter();
            // resetLayout only posts its work, so the layout change runs later on the main thread.
            resetLayout();
            this.mode = mode;
            // Only modes 1 to 3 set linkType; other values leave it unchanged.
            switch (this.mode) {
                case 1:
                    AppUtils.linkType = 1;
                    return;
                case 2:
                    AppUtils.linkType = 2;
                    return;
                case 3:
                    AppUtils.linkType = 3;
                    return;
                default:
                    return;
            }
        } catch (Throwable e) {
            AppUtils.logDebug("dJ_", e.getMessage());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            if (this.icon == null) {
                switch (this.mode) {
                    case 1:
                        this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_btoo);
                        break;
                    case 2:
                        this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_inet);
                        break;
                    case 3:
                        this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_wifi);
                        break;
                }
            }
            float y = getWidth() / 9.0f;
            // The icon fills a square from cs to 2.5 cs on both axes.
            rect.set((int) y, (int) y, (int) (2.5d * y), (int) (2.5d * y));
            canvas.drawBitmap(this.icon, null, rect, null);
            // The labels are drawn only on a stage, not in the reset layout.
            if (this.state != 5) {
                paint.setTypeface(Typeface.DEFAULT);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(AppUtils.baseTextSize);
                paint.setColor(-8016);
                // The two labels sit beside the two toggle tiles. With the constructor's example
                // numbers the baselines are 1270 and 1390, inside the tiles spanning 1210 to 1310
                // and 1330 to 1430.
                float textY = (float) (getHeight() - y / 2.0f - 2.8d * AppUtils.buttonSize);
                canvas.drawText(Strings.get(48), y, textY, paint);
                canvas.drawText(Strings.get(10), y, (float) (textY + 1.2d * AppUtils.buttonSize), paint);
            }
        } catch (Throwable e) {
            AppUtils.logDebug("djd", e.getMessage());
        }
    }
}
