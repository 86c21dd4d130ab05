/*
 * Keeps a four-seat card table in step over Bluetooth or TCP sockets held in AppUtils.linkOne to
 * linkFour. Every frame is a body followed by the three bytes <X>: writeFrame sends one and can
 * block until a peer answers with a conf_ frame, and readFrame gathers bytes until that marker
 * arrives. One reader thread per open link parses control words, photos, chat, audio and game
 * moves. When own seat is 1 and the link type is not 2, the object reads links two to four and
 * relays each move to the other peers; otherwise it reads linkOne only. The game overrides place a
 * card, broadcast it when it is this device's own move and then start the next step, and the
 * readers drive the same methods for remote moves.
 */
package gam.kin.pka.discovery;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.Toast;

import app.cardgame.AppUtils;
import app.cardgame.Card;
import app.cardgame.FlowLayout;
import app.cardgame.GameBase;
import app.cardgame.MainActivity;
import gam.kin.pka.game.ItemCatalog;
import app.game.widgets.Strings;
import app.game.widgets.VoicePlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * A GameBase whose turn methods also push moves to the network. Moves made at this device's own
 * seat are broadcast with confirmation, while moves received from a peer come in through a reader
 * thread and are replayed through the same overrides. The shared busy and ready flags come from
 * GameBase and order these two paths.
 */
public class PeerConnection extends GameBase {

	/**
	 * Starts the reader threads at once, so the links in AppUtils must already be connected before
	 * a game screen is built.
	 */
	PeerConnection(Context context, int kind, int seat) {
        super(context, kind, seat);

    	try {
            // The host role is link type other than 2 and own seat 0 or 1: it gets one reader per
            // connected peer link, and a null link simply gets no reader.
            if (2 != AppUtils.linkType && 1 >= AppUtils.getOwnSeat()) {
                if (null != AppUtils.linkTwo) {
                    secondaryReader = new SecondaryReader();
                    secondaryReader.start();
                }

                if (null != AppUtils.linkThree) {
                	tertiaryReader = new TertiaryReader();
                    tertiaryReader.start();
                }

                if (null != AppUtils.linkFour) {
                	quaternaryReader = new QuaternaryReader();
                    quaternaryReader.start();
                }
            } else {
                // Every other device, and every seat under link type 2, talks only through
                // linkOne.
                primaryReader = new PrimaryReader();
                primaryReader.start();
            }
    	} catch (Throwable e) {
    		AppUtils.reportException("go", e);
    	}

    }

    /**
     * Closes a Socket or BluetoothSocket and clears the AppUtils link slot that holds that same
     * object. Other object types are not closed but can still be cleared from their slot, and a
     * null argument does nothing.
     */
    public static void closeSocket(Object sock) {
        if (null == sock) return;

        try {
            // Work happens only while isSocketClosed reports the socket open, so for a socket that
            // is already closed its link slot is left as it is; closeAllSockets clears the slots
            // itself for this reason.
            if (!isSocketClosed(sock)) {
                if (sock instanceof Socket) {
                	try { ((Socket) sock).close(); } catch (Throwable ignored) {}
                } else if (sock instanceof BluetoothSocket) {
                	try { ((BluetoothSocket) sock).close(); } catch (Throwable ignored) {}
                }

                // Slots are matched by identity, and at most one of them is cleared per call.
                if (AppUtils.linkOne == sock) {
                	AppUtils.linkOne = null;
                } else if (AppUtils.linkTwo == sock) {
                	AppUtils.linkTwo = null;
                } else if (AppUtils.linkThree == sock) {
                	AppUtils.linkThree = null;
                } else if (AppUtils.linkFour == sock) {
                	AppUtils.linkFour = null;
                }
            }
        } catch (Throwable th) {
            AppUtils.logDebug("gocs", th.getMessage());
        }
    }

    /**
     * Sends a bitmap as one unconfirmed frame: the first headerLen bytes of header, then the PNG
     * bytes, then the marker added by writeFrame. Callers pass headers such as foto_1_ with
     * headerLen 7, and showPhoto reads the picture from that same offset 7.
     */
    public static void sendImage(String header, int headerLen, Bitmap bitmap, Object socket) {
        try {
            OutputStream out;
            
            if (socket instanceof BluetoothSocket) {
            	out = ((BluetoothSocket) socket).getOutputStream();
            } else if (socket instanceof Socket) {
            	out = ((Socket) socket).getOutputStream();
            } else {
            	return;
            }

            // If headerLen is larger than the header's byte count, the arraycopy below throws and
            // the frame is dropped, with only a debug log.
            byte[] headBytes = header.getBytes();
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imgBytes = baos.toByteArray();
            int size = imgBytes.length;
            // For example, a 7-byte header and a 5000-byte PNG give a 5007-byte buffer, and
            // writeFrame puts 5010 bytes on the wire.
            byte[] buffer = new byte[headerLen + size];

            System.arraycopy(headBytes, 0, buffer, 0, headerLen);
            System.arraycopy(imgBytes, 0, buffer, headerLen, size);

            // Not confirmed: photo frames are answered with a foto_ frame instead, which the
            // sendPhotos threads poll for.
            writeFrame(false, buffer, out);

        } catch (Throwable th) {
            AppUtils.logDebug("gosf", th.getMessage());
        }
    }

    /**
     * Sends an already built body over one link, adding the end marker. A null socket returns at
     * once, and a type other than Socket or BluetoothSocket is logged and dropped.
     */
    public static void sendBytes(boolean confirm, byte[] bytes, Object socket) {
        if (null == socket) return;
        
    	OutputStream out = null;
    	
        try {
            if (socket instanceof Socket) {
               	// A link that is not connected leaves out null, and writeFrame then returns false
               	// without writing anything.
               	if (((Socket) socket).isConnected()) {
                    out = ((Socket) socket).getOutputStream();
                }
            } else {
	            if (socket instanceof BluetoothSocket) {	            
	            	if (((BluetoothSocket) socket).isConnected()) {
	                    out = ((BluetoothSocket) socket).getOutputStream();
	                }
	            } else {
	            	AppUtils.logError("gowb", "el");
	            	return;
	            }
            }

            writeFrame(confirm, bytes, out);

        } catch (Throwable th) {
            AppUtils.logDebug("gowb", th.getMessage());
        }
    }

    /**
     * Stores an audi frame as the received audio file and plays it. The sound starts at offset 9,
     * after the nine header bytes audi_, the sender digit, _, the target digit and _, and len
     * already leaves out the three marker bytes.
     */
    private void saveAudioFile(byte[] data, int len) {
        try {
            File audioFile = new File(AppUtils.receivedAudioFile);
            // The old file is removed so that the new clip fully replaces it.
            if (audioFile.exists()) {
            	audioFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(audioFile);
            try {
                // For example, a frame of 1012 bytes gives len 1009, and 1000 sound bytes are
                // written starting at index 9.
                fos.write(data, 9, len - 9);
            } finally {
                fos.close();
            }
            
            // Playback starts only after the stream is closed, so the whole clip is on disk.
            VoicePlayer.playFromPath();
        } catch (Throwable th) {
            AppUtils.logDebug("goma", th.getMessage());
            
            // This runs on a reader thread, so the toast is posted to the main looper and not
            // shown directly.
            Handler toastHandler = new Handler(getContext().getMainLooper());
            
            Runnable showToastRunnable =
                    new Runnable(){
                        @Override
                        public void run(){
                            try {
                                Toast.makeText(getContext(), "Audio Message:\r\nPermission denied.",
                                        Toast.LENGTH_LONG).show();
                            } catch (Throwable th) {
                            	AppUtils.reportException("gng2", th);
                            }
                        }
                    };
                    
            toastHandler.post(showToastRunnable);
        }
    }

    /**
     * Shows a chat text as a toast. args comes from the chat frame after its first five bytes,
     * split on underscores: args[0] is the sender seat, args[1] the target seat and args[2] the
     * text.
     */
    private void showNotice(String[] args) {
        try {
            String senderName = "";
            int senderSeat = Integer.parseInt(args[0]);
            // Seats outside 0 to 4, or a non-number that makes parseInt throw into the catch
            // below, drop the message.
            if (senderSeat < 0 || senderSeat > 4) return;

            int targetSeat = Integer.parseInt(args[1]);
            if (targetSeat < 0 || targetSeat > 4) return;

            // Sender 0 produces no named message: the fixed string is shown only when the target
            // is also 0, and the method returns either way.
            if (0 == senderSeat) {
                if (0 == targetSeat) {
                    Handler toastHandler = new Handler(AppUtils.rootView.getContext().getMainLooper());
                    Runnable showToastRunnable = new Runnable(){
                        @Override
                        public void run(){
                            try {
                                Toast.makeText(
                                        AppUtils.rootView.getContext(),
                                        Strings.get(60),
                                        Toast.LENGTH_LONG
                                ).show();
                                Toast.makeText(
                                        AppUtils.rootView.getContext(),
                                        Strings.get(60), Toast.LENGTH_LONG
                                ).show();
                            } catch (Throwable ignored) {}
                        }
                    };
                    toastHandler.post(showToastRunnable);
                }
                return;
            } else if (1 == senderSeat) {
                senderName = AppUtils.rootView.seatRowOne.getLabelText();
            } else if (2 == senderSeat) {
                senderName = AppUtils.rootView.seatRowTwo.getLabelText();
            } else if (3 == senderSeat) {
                senderName = AppUtils.rootView.seatRowThree.getLabelText();
            } else if (4 == senderSeat) {
                senderName = AppUtils.rootView.seatRowFour.getLabelText();
            }

            // A seat whose row label is empty shows nothing.
            if (senderName.length() > 0) {
            	// The toast shows the seat label, a blank line and the text.
            	final String msg = senderName + ":\r\n\r\n" + args[2];

	            Handler toastHandler = new Handler(AppUtils.rootView.getContext().getMainLooper());
	            Runnable showToastRunnable =
	                new Runnable(){
	                    @Override
	                    public void run(){
	                        try {
	                            Toast.makeText(AppUtils.rootView.getContext(), msg, Toast.LENGTH_LONG).show();
	                        } catch (Throwable ignored) {}
	                    }
	                };
	                
	            toastHandler.post(showToastRunnable);
            }
            
        } catch (Throwable th) {
        	AppUtils.reportException("gomc", th);
        }
    }

    /**
     * Sends msg to every connected link for the current link type and returns true only when every
     * write succeeded, or confirmed when confirm is set. With confirm, each link blocks in
     * writeFrame in turn, so three peers can take up to three times the wait. A link type other
     * than 1, 2 or 3, or an exception, returns false.
     */
    public static boolean broadcast(boolean confirm, String msg) {
        boolean flag = false;
        try {
            // Type 1 treats all four links as BluetoothSockets. A null or disconnected link is
            // skipped and still counts as success.
            if (AppUtils.linkType == 1) {
            	boolean result = true;
            	
                if (null != AppUtils.linkOne && ((BluetoothSocket) AppUtils.linkOne).isConnected()) {
                    if (!writeFrame(confirm, msg.getBytes(), ((BluetoothSocket) AppUtils.linkOne).getOutputStream())) {
                    	result = false;
                    }
                }
                if (null != AppUtils.linkTwo && ((BluetoothSocket) AppUtils.linkTwo).isConnected()) {
                    if (!writeFrame(confirm, msg.getBytes(), ((BluetoothSocket) AppUtils.linkTwo).getOutputStream())) {
                    	result = false;
                    }
                }
                if (null != AppUtils.linkThree && ((BluetoothSocket) AppUtils.linkThree).isConnected()) {
                    if (!writeFrame(confirm, msg.getBytes(), ((BluetoothSocket) AppUtils.linkThree).getOutputStream())) {
                    	result = false;
                    }
                }
                if (null != AppUtils.linkFour && ((BluetoothSocket) AppUtils.linkFour).isConnected()) {
                    if (!writeFrame(confirm, msg.getBytes(), ((BluetoothSocket) AppUtils.linkFour).getOutputStream())) {
                    	// Returning here gives the same result as recording the failure, since
                    	// linkFour is the last link checked.
                    	return false;
                    }
                }
                
            	flag = result;
            } else if (AppUtils.linkType == 2) {
                // Type 2 has just linkOne; a missing or disconnected link counts as success and
                // nothing is sent.
                return null == AppUtils.linkOne || !((Socket) AppUtils.linkOne).isConnected() || writeFrame(confirm, msg.getBytes(), ((Socket) AppUtils.linkOne).getOutputStream());
            } else if (AppUtils.linkType == 3) {
            	// Type 3 is the same walk as type 1, with each link treated as a java.net.Socket.
            	boolean result = true;
            	
                if (null != AppUtils.linkOne && ((Socket) AppUtils.linkOne).isConnected()) {
                    if (!writeFrame(confirm, msg.getBytes(), ((Socket) AppUtils.linkOne).getOutputStream())) {
                    	result = false;
                    }
                }
                if (null != AppUtils.linkTwo && ((Socket) AppUtils.linkTwo).isConnected()) {
                    if (!writeFrame(confirm, msg.getBytes(), ((Socket) AppUtils.linkTwo).getOutputStream())) {
                    	result = false;
                    }
                }
                if (null != AppUtils.linkThree && ((Socket) AppUtils.linkThree).isConnected()) {
                    if (!writeFrame(confirm, msg.getBytes(), ((Socket) AppUtils.linkThree).getOutputStream())) {
                    	result = false;
                    }
                }
                if (null != AppUtils.linkFour && ((Socket) AppUtils.linkFour).isConnected()) {
                    if (!writeFrame(confirm, msg.getBytes(), ((Socket) AppUtils.linkFour).getOutputStream())) {
                    	return false;
                    }
                }
                
            	flag = result;
            }
        } catch (Throwable th) {
            AppUtils.logDebug("gows", th.getMessage());
        }
        return flag;
    }

    /**
     * Cleared by a confirming writeFrame and set again by any reader that receives a conf_ frame,
     * on any link. It is volatile because it is written and read on different threads.
     */
    private static volatile boolean confirmed = true;

    /**
     * Writes body plus <X> and flushes. Returns false for a null stream or on an exception. When
     * confirm is set it waits for a conf_ reply and returns whether one came. The method is static
     * synchronized, so all sends from every thread go out one frame at a time.
     */
    public static synchronized boolean writeFrame(boolean confirm, byte[] body, OutputStream out) {
        if (null == out) return false;

        try {
            // The flag is cleared before writing, so a reply that arrives at once cannot be
            // overwritten after it has already set the flag.
            if (confirm) confirmed = false;

            int bodyLen = body.length;
            // For example, the 5-byte body conf_ becomes an 8-byte frame ending in <X>.
            int len = bodyLen + 3;
            byte[] buffer = new byte[len];

            System.arraycopy(body, 0, buffer, 0, bodyLen);

            buffer[bodyLen] = 0x3C;         //     <
            buffer[bodyLen + 1] = 0x58;     //     X
            buffer[bodyLen + 2] = 0x3E;     //     >
            out.write(buffer, 0, len);
            out.flush();

            if (confirm) {
                int repeat = 0;
                // The wait is at most 200 rounds of 100 ms, so about 20 seconds. Object.wait gives
                // up the class lock while waiting, so other threads can still send frames in the
                // meantime.
                while (!confirmed && repeat < 200) {
                    try {
                        // waits without the lock: the reader that takes the "conf_" may first have to answer a photo or chat
                        PeerConnection.class.wait(100);
                    } catch (Throwable ignored) {}
                    repeat++;
                }
                // False here means no conf_ came within the limit; the frame was still written.
                return confirmed;
            }

            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Reads one frame and returns it with its <X> marker, or an empty array when the stream ends
     * first or an exception is thrown. Callers subtract 3 for the marker and treat a body shorter
     * than 5 bytes as a lost link.
     */
    public static byte[] readFrame(InputStream in) {
        try {
            // The first three bytes decide the frame kind; a -1 from read() becomes the byte 0xFF.
            byte[] buffer = new byte[3];
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = (byte) in.read();
            }
            // End of stream within the first three bytes gives an empty result.
            if (buffer[2] == -1) {
                return new byte[0];
            }

            // Frames starting fot or aud carry binary photo or sound data, where 0xFF is an
            // ordinary byte.
            boolean big = 0x66 == buffer[0] && 0x6F == buffer[1] && 0x74 == buffer[2];       // fot
            if (!big) big = 0x61 == buffer[0] && 0x75 == buffer[1] && 0x64 == buffer[2];     // aud
            int len = buffer.length;

            while (true) {
                // Bytes are gathered in chunks of up to 10240, and each chunk is appended to what
                // has been read so far.
                byte[] chunk = new byte[10240];

                int chunkLength = 0;
                while (chunkLength < chunk.length) {
                    int read = in.read();
                    // a byte 0xFF is data in a photo or audio frame; only read()'s -1 is the stream's end
                    if (big && -1 == read) {
                        return new byte[0];
                    }
                    chunk[chunkLength] = (byte) read;
                    // From the third byte of a chunk on, the marker is looked for inside the chunk
                    // itself. For the first two bytes it may straddle the chunk boundary. At index
                    // 0 the previous two bytes are the last two of buffer. At index 1 the X is
                    // chunk[0] and the < is the last byte of buffer.
                    if (chunkLength > 1) {
                        if (0x3C == chunk[chunkLength - 2] && 0x58 == chunk[chunkLength - 1] && 0x3E == chunk[chunkLength]) {
                            chunkLength++;
                            break;
                        }
                    } else if (0x3E == chunk[chunkLength] && 0x58 == (chunkLength > 0 ? chunk[0] : buffer[len - 1]) && 0x3C == buffer[len - 2 + chunkLength]) {
                        // the end marker began in the bytes read before this chunk
                        chunkLength++;
                        break;
                    }
                    // For other frames, a -1 from read() or a 0xFF byte ends the chunk without
                    // being counted.
                    if (!big && chunk[chunkLength] == -1) {
                        break;
                    }

                    chunkLength++;
                }

                // An empty chunk returns the bytes gathered so far as they are, without a marker.
                // The first time, this is just the three bytes read first, which callers see as a
                // body of length 0.
                if (chunkLength == 0) {
                    return buffer;
                }

                // For example, 3 bytes followed by a 10-byte chunk gives a 13-byte array, and len
                // becomes 13 for the next round.
                byte[] data = new byte[len + chunkLength];

                System.arraycopy(buffer, 0, data, 0, len);
                System.arraycopy(chunk, 0, data, len, chunkLength);

                len = data.length;

                // The check is also made here because a full 10240-byte chunk ends without passing
                // through the marker test.
                if (data[len - 3] == 0x3C && data[len - 2] == 0x58 && data[len - 1] == 0x3E) { // <X>
                    return data;
                }

                // No marker yet, so everything so far becomes the prefix for the next chunk.
                buffer = data;
            }

        } catch (Throwable th) {
            return new byte[0];
        }
    }

    /**
     * Decodes a foto frame and sets it as the icon of the seat named by the digit at index 5,
     * after foto_. The image starts at index 7. The work is posted to the main looper because it
     * changes views.
     */
    private void showPhoto(final byte[] data, final int len) {
        Handler mainHandler = new Handler(getContext().getMainLooper());
        Runnable showPhotoRunnable =
                new Runnable(){
                    @Override
                    public void run(){
                        try {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 7, len - 7);
                            // Bytes that do not decode are ignored without a message.
                            if (null == bitmap) return;

                            // The rotation depends on where the sender sits relative to own seat
                            // s. Seat s+1 gets 270, seat s+2 gets 0 and seat s+3 gets 90, counting
                            // past 4 back to 1. For example, from seat 3, seat 4 gets 270, seat 1
                            // gets 0 and seat 2 gets 90. A photo of own seat is ignored.
                            int ownSeat = AppUtils.getOwnSeat();
                            if (ownSeat == 1) {
                                if (0x32 == data[5]) {
                                    seatRowTwo.setIconImage(bitmap, 270.0F);
                                } else if (0x33 == data[5]) {
                                    seatRowThree.setIconImage(bitmap, 0.0F);
                                } else if (0x34 == data[5]) {
                                    seatRowFour.setIconImage(bitmap, 90.0F);
                                }

                            } else if (ownSeat == 2) {
                                if (0x31 == data[5]) {
                                    seatRowOne.setIconImage(bitmap, 90.0F);
                                } else if (0x33 == data[5]) {
                                    seatRowThree.setIconImage(bitmap, 270.0F);
                                } else if (0x34 == data[5]) {
                                    seatRowFour.setIconImage(bitmap, 0.0F);
                                }

                            } else if (ownSeat == 3) {
                                if (0x31 == data[5]) {
                                	seatRowOne.setIconImage(bitmap, 0.0F);
                                } else if (0x32 == data[5]) {
                                    seatRowTwo.setIconImage(bitmap, 90.0F);
                                } else if (0x34 == data[5]) {
                                    seatRowFour.setIconImage(bitmap, 270.0F);
                                }

                            } else if (ownSeat == 4) {
                                if (0x31 == data[5]) {
                                	seatRowOne.setIconImage(bitmap, 270.0F);
                                } else if (0x32 == data[5]) {
                                	seatRowTwo.setIconImage(bitmap, 0.0F);
                                } else if (0x33 == data[5]) {
                                	seatRowThree.setIconImage(bitmap, 90.0F);
                                }
                            }

                        } catch (Throwable th) {
                            AppUtils.logDebug("gomf", th.getMessage());
                        }
                    }
                };
                
        mainHandler.post(showPhotoRunnable);
    }

    /**
     * Builds the next game screen from a play message that has already been split on underscores,
     * on the main thread. params[0] is the seat this device takes, params[1] to [4] are joined and
     * passed to showScreen, and params[5] to [8] are the four seat names.
     */
    private void openScreen(String[] params) {
        Handler mainHandler = new Handler(getContext().getMainLooper());
        Runnable openScreenRunnable =
                new Runnable(){
                    @Override
                    public void run(){
                        try {
                            // Fewer than eight fields are logged and ignored; the fourth name,
                            // params[8], is optional and becomes empty.
                            if (params.length < 8) {
                            	AppUtils.logError("gomp", "ar");
                            	return;
                            }

                            int seat = Integer.parseInt(params[0]);
                            if (seat < 1 || seat > 4) {
                                AppUtils.logError("gomp", "in_" + seat);
                                return;
                            }

                            // For example, names A, B, C and a missing fourth give A_B_C__.
                            String names = params[5] + "_" + params[6] + "_" + params[7] + "_" + (params.length >= 9 ? params[8] : "") + "_";
                            PeerConnection game = null;

                            // The seat number picks which PeerConnection subclass runs the new
                            // screen, and each subclass gets the same link type and names.
                            if (seat == 1) {
                            	game = new BluetoothSession(getContext(), AppUtils.linkType, names);
                            } else if (seat == 2) {
                            	game = new InternetSession(getContext(), AppUtils.linkType, names);
                            } else if (seat == 3) {
                            	game = new WifiSession(getContext(), AppUtils.linkType, names);
                            } else if (seat == 4) {
                            	game = new LanSession(getContext(), AppUtils.linkType, names);
                            }

                            ((MainActivity)getContext()).showScreen(game, params[1] + "_" + params[2] + "_" + params[3] + "_" + params[4] + "_");
                        } catch (Throwable th) {
                        	AppUtils.reportException("gomp", th);
                        }
                    }
                };
                
        mainHandler.post(openScreenRunnable);
    }

    /**
     * Reports true for null, for unknown types and on exceptions. A Socket counts as closed only
     * after close(), while a BluetoothSocket counts as closed whenever it is not connected.
     */
    public static boolean isSocketClosed(Object sock) {
        if (null == sock) return true;
        try {
            if (sock instanceof Socket) {
                return ((Socket) sock).isClosed();
            } else if (sock instanceof BluetoothSocket) {
                return !((BluetoothSocket) sock).isConnected();
            } else {
                return true;
            }
        } catch (Throwable th) {
            AppUtils.logDebug("gosc", th.getMessage());
        }
        return true;
    }

    /**
     * Waits up to 20 seconds, in one-second steps, for busy to clear, then sets it again for the
     * move about to be applied. After the timeout, busy is taken anyway.
     */
    private void waitWhileBusy() {
        int repeat = 0;
        while (repeat < 20 && busy) {
            try {
                Thread.sleep(1000);
            } catch (Throwable ignored) {}

            repeat++;
        }
        busy = true;
    }

    /**
     * The slots are cleared here as well because closeSocket leaves a slot untouched when its
     * socket already reports closed.
     */
    public static void closeAllSockets() {
        closeSocket(AppUtils.linkOne);
        AppUtils.linkOne = null;
        closeSocket(AppUtils.linkTwo);
        AppUtils.linkTwo = null;
        closeSocket(AppUtils.linkThree);
        AppUtils.linkThree = null;
        closeSocket(AppUtils.linkFour);
        AppUtils.linkFour = null;
    }

    /**
     * Ends the current game locally when a peer link drops or a fish_ frame arrives. Seat 1
     * outside link type 2 also sends fish_ to all peers without confirmation, so their readers end
     * the game too.
     */
    private void connectionLost() {
        try {
            ready = true;
            gameOver = true;
            AppUtils.teamMode = false;
            AppUtils.showToast(45, Toast.LENGTH_LONG);

            // The second notice is shown only at seat 1 and only when seat four's hand is
            // occupied.
            if (AppUtils.linkType == 2) {
                if (1 != AppUtils.getOwnSeat() || !AppUtils.handFour.occupied) return;

            } else {
                if (1 != AppUtils.getOwnSeat()) return;

                PeerConnection.broadcast(false, "fish_");

                if (!AppUtils.handFour.occupied) return;
            }

            AppUtils.showToast(46, Toast.LENGTH_LONG);
        } catch (Throwable th) {
            AppUtils.reportException("gof", th);
        }
    }

    /**
     * Handles a stol_ frame: ends the game locally like connectionLost but broadcasts nothing, and
     * under link type 2 it also calls openGameType with a fixed code.
     */
    private void tableClosed() {
        try {
            ready = true;
            gameOver = true;
            AppUtils.teamMode = false;
            AppUtils.showToast(45, Toast.LENGTH_LONG);

            if (AppUtils.linkType == 2) {
                openGameType(13);
            }
        } catch (Throwable th) {
            AppUtils.reportException("gos", th);
        }
    }

    /**
     * Answers seat two's first foto_ request on a background thread. It sends this device's saved
     * photo as seat 1, then the current icons of seats three and four, all over linkTwo. Each
     * photo waits for a foto_ reply, which SecondaryReader turns into photoAckedBySeatTwo.
     */
    private void sendPhotosLeft() {
        new Thread(){
            public void run() {
                try {
                    // The own photo is read from foto.png in the app files directory and scaled to
                    // AppUtils.photoSize; without that file no own photo is sent.
                    File photoFile = new File(AppUtils.rootView.getContext().getFilesDir(), "foto.png");
                    Bitmap ownPhoto = null;
                    if (photoFile.exists()) {
                        ownPhoto = AppUtils.decodeFileScaled(photoFile.getAbsolutePath(), AppUtils.photoSize, AppUtils.photoSize);
                    }
                    Bitmap seatThreePhoto = null;
                    if (AppUtils.handThree.occupied) seatThreePhoto = seatRowThree.getIconBitmap();
                    Bitmap seatFourPhoto = null;
                    if (AppUtils.handFour.occupied) seatFourPhoto = seatRowFour.getIconBitmap();

                    int i = 0;
                    if (null != ownPhoto) {
                    	photoAckedBySeatTwo = false;
                        sendImage("foto_1_", 7, ownPhoto, AppUtils.linkTwo);
                        i = 0;
                        // Up to 50 polls of 400 ms, about 20 seconds, per photo.
                        while (!photoAckedBySeatTwo && i < 50){
                            try {
                                Thread.sleep(400);
                            } catch (Throwable ignored) {}
                            i++;
                        }
                    }
                    // A photo goes out only after the previous one was acknowledged. If a reply
                    // times out, the later photos are skipped.
                    if (null != seatThreePhoto && photoAckedBySeatTwo) {
                    	photoAckedBySeatTwo = false;
                        sendImage("foto_3_", 7, seatThreePhoto, AppUtils.linkTwo);
                        i = 0;
                        while (!photoAckedBySeatTwo && i < 50){
                            try {
                                Thread.sleep(400);
                            } catch (Throwable ignored) {}
                            i++;
                        }
                    }
                    if (null != seatFourPhoto && photoAckedBySeatTwo) {
                    	photoAckedBySeatTwo = false;
                        sendImage("foto_4_", 7, seatFourPhoto, AppUtils.linkTwo);
                        i = 0;
                        while (!photoAckedBySeatTwo && i < 50){
                            try {
                                Thread.sleep(400);
                            } catch (Throwable ignored) {}
                            i++;
                        }
                    }
                } catch (Throwable th) {
                    AppUtils.logDebug("gosf2", th.getMessage());
                }
            }
        }.start();
    }

    /**
     * The ack flags start true, so when there is no own photo the next seat's photo is still sent.
     */
    private boolean photoAckedBySeatTwo = true;
    private boolean photoAckedBySeatThree = true;
    private boolean photoAckedBySeatFour = true;

    /**
     * The first foto_ from a peer is its request for photos and starts the matching sendPhotos
     * thread once. Every later foto_ on that link is an acknowledgement.
     */
    private boolean photosRequestedBySeatTwo = false;
    private boolean photosRequestedBySeatThree = false;
    private boolean photosRequestedBySeatFour = false;

    /**
     * Same sequence as sendPhotosLeft, but over linkThree with the photos of seats two and four,
     * acknowledged through photoAckedBySeatThree.
     */
    private void sendPhotosMiddle() {
        new Thread(){
            public void run() {
                try {
                    File photoFile = new File(AppUtils.rootView.getContext().getFilesDir(), "foto.png");
                    Bitmap ownPhoto = null;
                    if (photoFile.exists()) {
                        ownPhoto = AppUtils.decodeFileScaled(photoFile.getAbsolutePath(), AppUtils.photoSize, AppUtils.photoSize);
                    }
                    Bitmap seatTwoPhoto = null;
                    if (AppUtils.handTwo.occupied) seatTwoPhoto = seatRowTwo.getIconBitmap();
                    Bitmap seatFourPhoto = null;
                    if (AppUtils.handFour.occupied) seatFourPhoto = seatRowFour.getIconBitmap();

                    int i = 0;
                    if (null != ownPhoto) {
                    	photoAckedBySeatThree = false;
                        sendImage("foto_1_", 7, ownPhoto, AppUtils.linkThree);
                        i = 0;
                        while (!photoAckedBySeatThree && i < 50){
                            try {
                                Thread.sleep(400);
                            } catch (Throwable ignored) {}
                            i++;
                        }
                    }
                    if (null != seatTwoPhoto && photoAckedBySeatThree) {
                    	photoAckedBySeatThree = false;
                        sendImage("foto_2_", 7, seatTwoPhoto, AppUtils.linkThree);
                        i = 0;
                        while (!photoAckedBySeatThree && i < 50){
                            try {
                                Thread.sleep(400);
                            } catch (Throwable ignored) {}
                            i++;
                        }
                    }
                    if (null != seatFourPhoto && photoAckedBySeatThree) {
                    	photoAckedBySeatThree = false;
                        sendImage("foto_4_", 7, seatFourPhoto, AppUtils.linkThree);
                        i = 0;
                        while (!photoAckedBySeatThree && i < 50){
                            try {
                                Thread.sleep(400);
                            } catch (Throwable ignored) {}
                            i++;
                        }
                    }
                } catch (Throwable th) {
                    AppUtils.logDebug("gosf3", th.getMessage());
                }
            }
        }.start();
    }

    /**
     * Same sequence again over linkFour, carrying the photos of seats two and three and
     * acknowledged through photoAckedBySeatFour.
     */
    private void sendPhotosRight() {
        new Thread(){
            public void run() {
                try {
                    File photoFile = new File(AppUtils.rootView.getContext().getFilesDir(), "foto.png");
                    Bitmap ownPhoto = null;
                    if (photoFile.exists()) {
                        ownPhoto = AppUtils.decodeFileScaled(photoFile.getAbsolutePath(), AppUtils.photoSize, AppUtils.photoSize);
                    }
                    Bitmap seatTwoPhoto = null;
                    if (AppUtils.handTwo.occupied) seatTwoPhoto = seatRowTwo.getIconBitmap();
                    Bitmap seatThreePhoto = null;
                    if (AppUtils.handThree.occupied) seatThreePhoto = seatRowThree.getIconBitmap();

                    int i = 0;
                    if (null != ownPhoto) {
                    	photoAckedBySeatFour = false;
                        sendImage("foto_1_", 7, ownPhoto, AppUtils.linkFour);
                        i = 0;
                        while (!photoAckedBySeatFour && i < 50){
                            try {
                                Thread.sleep(400);
                            } catch (Throwable ignored) {}
                            i++;
                        }
                    }
                    if (null != seatTwoPhoto && photoAckedBySeatFour) {
                    	photoAckedBySeatFour = false;
                        sendImage("foto_2_", 7, seatTwoPhoto, AppUtils.linkFour);
                        i = 0;
                        while (!photoAckedBySeatFour && i < 50){
                            try {
                                Thread.sleep(400);
                            } catch (Throwable ignored) {}
                            i++;
                        }
                    }
                    if (null != seatThreePhoto && photoAckedBySeatFour) {
                    	photoAckedBySeatFour = false;
                        sendImage("foto_3_", 7, seatThreePhoto, AppUtils.linkFour);
                        i = 0;
                        while (!photoAckedBySeatFour && i < 50){
                            try {
                                Thread.sleep(400);
                            } catch (Throwable ignored) {}
                            i++;
                        }
                    }
                } catch (Throwable th) {
                    AppUtils.logDebug("gosf4", th.getMessage());
                }
            }
        }.start();
    }

    /**
     * Adds a card to the table after the superclass accepts it; a null card only releases busy.
     * Own-seat adds are broadcast as addd_ with the card id and count down AppUtils.throwInsLeft.
     * The round ends for the defender at zero; otherwise the method calls itself with a null card.
     */
    @Override
    protected boolean tryThrowIn(int slot, Card card) {
	    try {
	        if (!super.tryThrowIn(slot, card)) return false;

	        FlowLayout group = AppUtils.getGroup(slot);
	        if (group == null) {
	            AppUtils.logError("goad", "ha_" + slot);
	            return false;
	        }

	        // An empty hand passes the turn through the superclass methods directly, so this
	        // override's nadd_ broadcast is not sent from here.
	        if (group.getCount() == 0) {
	            if (taking) {
	                super.onAddNextLayout();
	            } else {
	                super.onAddNext();
	            }
	            return true;
	        }

	        if (card == null) {
	            busy = false;
	            return true;
	        }

	        // Cleared before the card moves, so code that waits on ready waits for this step to
	        // finish.
	        ready = false;

	        group.removeView(card);
	        if (!placeCardAt(slot, card, -1)) {
	            AppUtils.logError("goad", "tT");
	        }
	
	        // A broadcast that is not confirmed stops here and returns false, before throwInsLeft
	        // is lowered.
	        if (slot == AppUtils.getOwnSeat() && !PeerConnection.broadcast(true, "addd_" + slot + "_" + card.getId() + "_")) return false;
	
	        AppUtils.throwInsLeft--;
	        if (AppUtils.throwInsLeft <= 0) {
	            endRound(AppUtils.getDefenderSeat());
	            return true;
	        } else {
	            // The null-card call goes through the superclass check again and then either
	            // passes on from an empty hand or releases busy.
	            tryThrowIn(slot, null);
	        }
	    } catch (Throwable th) {
	        AppUtils.reportException("goad", th);
	    }
		
	    return true;
	}

    /**
     * Places a card at table position idx, or at the position AppUtils.findSlotFor picks when idx
     * is negative, and broadcasts own-seat placements as aper_. Then it decides whether the round
     * is over or the attacker moves next.
     */
    @Override
    protected boolean tryPlaceAt(int slot, Card card, int idx) {
        try {
            if (!super.tryPlaceAt(slot, card, idx)) return false;

            int currentSlot = AppUtils.getOwnSeat();
            FlowLayout group = AppUtils.getGroup(slot);

            if (null == group) {
                AppUtils.logError("goap", "ha_" + slot);
                return false;
            }

            if (null == card) {
                busy = false;
                return true;
            }

            if (idx < 0) idx = AppUtils.findSlotFor(card);
            // A card with no position found is not moved.
            if (idx < 0) return false;

            group.removeView(card);
            if (!placeCardAt(slot, card, idx)) {
                AppUtils.logError("goap", "tT");
            }

            if (slot == currentSlot) {
                if (!PeerConnection.broadcast(true, "aper_" + slot + "_" + card.getId() + "_" + idx + "_")) return false;
            }

            // Table cards sit in pairs (0,1), (2,3) and so on. For example, with cards at 0, 1 and
            // 2 but none at 3, the second pair is open and a null-card call releases busy. If card
            // 0 is missing, the loop stops and the round checks below run.
            int i = 0;
            while (i < 8) {
                Card c = AppUtils.cardsOnTable.getCard(i);
                if (null == c) {
                    break;
                }

                c = AppUtils.cardsOnTable.getCard(i + 1);
                if (null == c) {
                    tryPlaceAt(slot, null, -1);
                    return true;
                }

                i += 2;
            }

            int len = AppUtils.cardsOnTable.countCards();

            // An empty hand or 12 or more cards on the table ends the round for the attacker.
            if (group.getCount() == 0 || len >= 12) {
                endRoundBeaten(AppUtils.getAttackerSeat());
                return true;
            } else if (len == 8) {
                Card card0 = AppUtils.cardsOnTable.getCard(0);
                Card card1 = AppUtils.cardsOnTable.getCard(1);
                Card card2 = AppUtils.cardsOnTable.getCard(2);
                Card card3 = AppUtils.cardsOnTable.getCard(3);
                Card card4 = AppUtils.cardsOnTable.getCard(4);
                Card card5 = AppUtils.cardsOnTable.getCard(5);
                Card card6 = AppUtils.cardsOnTable.getCard(6);
                Card card7 = AppUtils.cardsOnTable.getCard(7);

                if (null != card0 && null != card1 && null != card2 && null != card3
                        && null != card4 && null != card5 && null != card6 && null != card7) {
                    int attackKind = ItemCatalog.kindOf(card0.getId());
                    int defenceKind = ItemCatalog.kindOf(card1.getId());

                    if (attackKind == ItemCatalog.kindOf(card2.getId()) && attackKind == ItemCatalog.kindOf(card4.getId()) && attackKind == ItemCatalog.kindOf(card6.getId()) &&
                            defenceKind == ItemCatalog.kindOf(card3.getId()) && defenceKind == ItemCatalog.kindOf(card5.getId()) && defenceKind == ItemCatalog.kindOf(card7.getId())
                    ) {
                        endRoundBeaten(AppUtils.getAttackerSeat());
                        return true;
                    }
                }
            }

            // Otherwise the attacker is called with a null card, which waits for their next card.
            tryMove(AppUtils.getAttackerSeat(), null);

        } catch (Throwable th) {
            AppUtils.reportException("goap", th);
        }

        return true;
    }

    /**
     * The slot is announced as take_ with a 0 in the card field, so receivers' field count and
     * range checks accept the frame, and then the superclass handles it locally.
     */
    @Override
    protected void onTake(int slot) {
    	PeerConnection.broadcast(true, "take_" + slot + "_0_");
        super.onTake(slot);
    }

    /**
     * Places a defending card after the superclass accepts it, broadcasts own-seat answers as
     * answ_ with the card id, and runs the same round-end checks as tryPlaceAt before handing the
     * turn to the attacker.
     */
    @Override
    protected boolean tryAnswer(int slot, Card card) {
    	try {
	        if (!super.tryAnswer(slot, card)) return false;

	        FlowLayout group = AppUtils.getGroup(slot);
	        if (null == group) {
	            AppUtils.logError("goan", "ha_" + slot);
	            return false;
	        }
	
	        if (null == card) {
	            busy = false;
	            return true;
	        }
	
	        ready = false;
	
	        group.removeView(card);
	        if (!placeCardAt(slot, card, -1)) {
	            AppUtils.logError("goa", "tT");
	        }
	
	        // An unconfirmed broadcast returns false before the round checks run.
	        if (slot == AppUtils.getOwnSeat()) {
	            if (!PeerConnection.broadcast(true, "answ_" + slot + "_" + card.getId() + "_")) return false;
	        }
	
	        int slotB = AppUtils.getAttackerSeat();
	        int len = AppUtils.cardsOnTable.countCards();
	        if (group.getCount() == 0 || len >= 12) {
	            endRoundBeaten(slotB);
	            return true;
	        } else if (len == 8) {
	            Card card0 = AppUtils.cardsOnTable.getCard(0);
	            Card card1 = AppUtils.cardsOnTable.getCard(1);
	            Card card2 = AppUtils.cardsOnTable.getCard(2);
	            Card card3 = AppUtils.cardsOnTable.getCard(3);
	            Card card4 = AppUtils.cardsOnTable.getCard(4);
	            Card card5 = AppUtils.cardsOnTable.getCard(5);
	            Card card6 = AppUtils.cardsOnTable.getCard(6);
	            Card card7 = AppUtils.cardsOnTable.getCard(7);
	
	            if (null != card0 && null != card1 && null != card2 && null != card3
	                && null != card4 && null != card5 && null != card6 && null != card7) {
	
		            int attackKind = ItemCatalog.kindOf(card0.getId());
		            int defenceKind = ItemCatalog.kindOf(card1.getId());
		            
		            if (attackKind == ItemCatalog.kindOf(card2.getId()) && attackKind == ItemCatalog.kindOf(card4.getId()) && attackKind == ItemCatalog.kindOf(card6.getId()) &&
		            	defenceKind == ItemCatalog.kindOf(card3.getId()) && defenceKind == ItemCatalog.kindOf(card5.getId()) && defenceKind == ItemCatalog.kindOf(card7.getId())
		            ) {
		            	endRoundBeaten(slotB);
		            	return true;
		            }
	            }
	        }
	
	        tryMove(AppUtils.getAttackerSeat(), null);
    	} catch (Throwable th) {
            AppUtils.reportException("goa", th);
        }

    	return true;
    }

    /**
     * Plays an attacking card after the superclass accepts it and broadcasts own-seat moves as
     * move_ with the card id. The next step then goes to this slot's throw-ins when the defender
     * is taking, or to the defender's answer.
     */
    @Override
    protected boolean tryMove(int slot, Card card) {
        try {
            if (!super.tryMove(slot, card)) return false;

            FlowLayout group = AppUtils.getGroup(slot);
            if (null == group) {
                AppUtils.logError("gom", "ha_" + slot);
                return false;
            }

            // An empty hand calls the superclass onMoveNext directly, skipping the nmov_ broadcast
            // in this class's override.
            if (group.getCount() == 0) {
                super.onMoveNext();
                return true;
            }

            if (null == card) {
                busy = false;
                return true;
            }

            ready = false;

            group.removeView(card);
            if (!placeCardAt(slot, card, -1)) {
                AppUtils.logError("gom", "tT");
            }

            if (slot == AppUtils.getOwnSeat() && !PeerConnection.broadcast(true, "move_" + slot + "_" + card.getId() + "_"))
                return false;

            if (taking) {
                try {
                    // The 300 ms pause comes before the throw-in step.
                    Thread.sleep(300);
                } catch (Throwable ignored) {}

                tryThrowIn(slot, null);
            } else {
                tryAnswer(AppUtils.getDefenderSeat(), null);
            }
        } catch (Throwable th) {
            AppUtils.reportException("gom", th);
        }

        return true;
    }

    /**
     * Moves a card to the table index returned by the superclass, broadcasts own-seat transfers as
     * pere_ with the card id, and then runs afterTransfer. A null card, a negative index or a
     * missing hand group stops the method before anything is moved.
     */
    @Override
    protected int tryTransfer(int slot, Card card) {
        try {
            if (null == card) {
                AppUtils.logError("gop1", "c_0");
                return -1;
            }

            int idx = super.tryTransfer(slot, card);
            if (idx < 0) {
                AppUtils.logDebug("gop2", "ind<0");
                return -1;
            }

            FlowLayout group = AppUtils.getGroup(slot);
            if (null == group) {
                AppUtils.logError("gop3", "ha_" + slot);
                return -1;
            }

            ready = false;

            group.removeView(card);
            if (!placeCardAt(slot, card, idx)) {
                AppUtils.logError("gop5", "tT");
            }

            if (slot == AppUtils.getOwnSeat() && !PeerConnection.broadcast(true, "pere_" + slot + "_" + card.getId() + "_")) return -1;

            // afterTransfer is skipped when an own-seat broadcast is not confirmed.
            super.afterTransfer();

        } catch (Throwable th) {
            AppUtils.reportException("gop", th);
        }
        return -1;
    }

    /**
     * Announces the pass with the attacker seat and a 0 card field before the superclass acts.
     * Readers that receive nadd_ call the superclass version, so the message is not sent on again.
     */
    @Override
    protected void onAddNext() {
        PeerConnection.broadcast(true, "nadd_" + AppUtils.getAttackerSeat() + "_0_");

        super.onAddNext();
    }

    /**
     * Like onAddNext, but with nmov_ and onMoveNext.
     */
    @Override
    protected void onMoveNext() {
        PeerConnection.broadcast(true, "nmov_" + AppUtils.getAttackerSeat() + "_0_");

        super.onMoveNext();
    }

	/**
	 * Holds the linkOne reader; stopThreads sets it to null, which ends the read loop the next
	 * time its condition is checked.
	 */
	private Thread primaryReader = null;
	
	/**
	 * Reader for linkOne, used by every non-host device and under link type 2. It asks for photos,
	 * answers control frames and applies moves from the other end. It ends when its frame is too
	 * short, on stol_, on play_ and on a bad aper_.
	 */
	private class PrimaryReader extends Thread {
		
		@Override
		public void run() {
		    try {
		        if (null == AppUtils.linkOne) {
		            AppUtils.logError("gor1", "so_");
		            return;
		        }
		
		        InputStream inputStream;
		        OutputStream outputStream;
		
		        try {
		            // Link type 1 means a BluetoothSocket; every other type is read as a
		            // java.net.Socket.
		            if (1 == AppUtils.linkType) {
		                inputStream = ((BluetoothSocket) AppUtils.linkOne).getInputStream();
		                outputStream = ((BluetoothSocket) AppUtils.linkOne).getOutputStream();
		            } else {
		                inputStream = ((Socket) AppUtils.linkOne).getInputStream();
		                outputStream = ((Socket) AppUtils.linkOne).getOutputStream();
		            }
		        } catch (Throwable th) {
		            AppUtils.reportException("gor12", th);
		            return;
		        }
		
		        // After six seconds a bare foto_ asks the other end for its photos, which it then
		        // sends one at a time while waiting for acknowledgements.
		        new Thread(){
		            public void run() {
		                try {
		                    Thread.sleep(6000);
		                    PeerConnection.writeFrame(false, "foto_".getBytes(), outputStream);
		                } catch (Throwable th) {
		                    AppUtils.reportException("gor13", th);
		                }
		            }
		        }.start();
		
		        while (null != primaryReader) {
		
		            byte[] data = readFrame(inputStream);
		            // len leaves out the three marker bytes, so a 5-byte body such as conf_ gives
		            // len 5.
		            int len = data.length - 3;
		
		            // An empty or truncated frame means the stream ended. The link is closed and
		            // connectionLost runs, but only if the socket was still open, so a deliberate
		            // close does not report a loss.
		            if (len < 5) {
		                if (null != AppUtils.linkOne && !isSocketClosed(AppUtils.linkOne)) {
		                    closeSocket(AppUtils.linkOne);
		                    connectionLost();
		                }
		                break;
		            } else if (len == 5) {
		                if (data[0] == 0x63 && data[1] == 0x6F && data[2] == 0x6E && data[3] == 0x66) { // conf
		                    confirmed = true;
		                    continue;
		                } else if (data[0] == 0x66 && data[1] == 0x69 && data[2] == 0x73 && data[3] == 0x68) { // fish
		                    connectionLost();
		                    continue;
		                } else if (data[0] == 0x73 && data[1] == 0x74 && data[2] == 0x6F && data[3] == 0x6C) { // stol
		                	tableClosed();
		                    break;
		                }
		            } else {
		                // The reply foto_ acknowledges the photo, so the sender goes on to the
		                // next one.
		                if (data[0] == 0x66 && data[1] == 0x6F && data[2] == 0x74 && data[3] == 0x6F) { // foto
		                    writeFrame(false, "foto_".getBytes(), outputStream);
		                    showPhoto(data, len);
		                    continue;
		
		                } else if (data[0] == 0x63 && data[1] == 0x68 && data[2] == 0x61 && data[3] == 0x74) { // chat
		                    // Chat and audio are acknowledged with conf_ before they are handled.
		                    writeFrame(false, "conf_".getBytes(), outputStream);
		                    showNotice(new String(data, 5, len - 5).split("_"));
		                    continue;
		                    
		                } else if (data[0] == 0x61 && data[1] == 0x75 && data[2] == 0x64 && data[3] == 0x69) { // audi
		                    writeFrame(false, "conf_".getBytes(), outputStream);
		                    saveAudioFile(data, len);
		                    
		                    continue;

		                } else if (data[0] == 0x70 && data[1] == 0x6C && data[2] == 0x61 && data[3] == 0x79) { // play
		                    // over_ lowers the host's unacknowledgedPeers counter. This reader
		                    // then stops, because the new screen brings its own readers.
		                    writeFrame(false, "over_".getBytes(), outputStream);
		                    openScreen(new String(data, 5, len - 5).split("_"));
		                    break;
		                }
		
		                // Move frames look like move_2_17_: args[0] is the command, args[1] the
		                // seat and args[2] the card id that the sender took from card.getId().
		                String[] args = new String(data, 0, len).split("_");
		                if (args.length < 3) continue;
		
		                int slot = Integer.parseInt(args[1]);
		                if (slot < 1 || slot > 4) continue;
		
		                int idx = Integer.parseInt(args[2]);
		                // Card ids outside 0 to 37, or a seat outside 1 to 4, are dropped without
		                // a conf_ reply.
		                if (idx < 0 || idx > 37) continue;
		
		                // conf_ goes out before waiting on busy, so the sender's confirming
		                // writeFrame is released even while a local move is still running.
		                writeFrame(false, "conf_".getBytes(), outputStream);
		                waitWhileBusy();
		
		                if ("move".compareTo(args[0]) == 0) {
		                    tryMove(slot, AppUtils.getCard(slot, idx));
		                } else if ("answ".compareTo(args[0]) == 0) {
		                    tryAnswer(slot, AppUtils.getCard(slot, idx));
		                } else if ("addd".compareTo(args[0]) == 0) {
		                	tryThrowIn(slot, AppUtils.getCard(slot, idx));
		                } else if ("nmov".compareTo(args[0]) == 0) {
		                	// The superclass methods are called so that a remote pass or take is
		                	// not broadcast again.
		                	PeerConnection.super.onMoveNext();
		                } else if ("nadd".compareTo(args[0]) == 0) {
		                	PeerConnection.super.onAddNext();
		                } else if ("take".compareTo(args[0]) == 0) {
		                	PeerConnection.super.onTake(slot);
		                } else if ("pere".compareTo(args[0]) == 0) {
		                    tryTransfer(slot, AppUtils.getCard(slot, idx));
		                } else if ("aper".compareTo(args[0]) == 0) {
		                    Card c = AppUtils.getCard(slot, idx);
		                    if (null == c) {
		                        connectionLost();
		                        AppUtils.logError("gor1", "ap_c_" + idx);
		                        break;
		                    } else {
		                        if (args.length < 4) {
		                            connectionLost();
		                            AppUtils.logError("gor1", "ap_ar_" + args.length);
		                            break;
		                        } else {
		                            int tableIndex = Integer.parseInt(args[3]);
		                            if (tableIndex < 1 || tableIndex > 7) {
		                                connectionLost();
		                                AppUtils.logError("gor1", "ap_in_" + tableIndex);
		                                break;
		                            } else {
		                            	tryPlaceAt(slot, c, tableIndex);
		                            }
		                        }
		                    }
		                } else {
		                	// Unknown commands release the busy flag taken above.
		                	busy = false;
		                }
		            }
		
		        }
		    } catch (Throwable th) {
		        AppUtils.reportException("gor1", th);
		    }
		}
		
	}
	
	private Thread secondaryReader = null;
	
	/**
	 * Host reader for linkTwo. Besides applying frames, it serves photos to seat two, relays chat
	 * and audio by target seat, sends every move on to links three and four, and counts over_
	 * replies to play_.
	 */
	private class SecondaryReader extends Thread {
		
		@Override
		public void run() {
		    try {
		        if (null == AppUtils.linkTwo) {
		            AppUtils.logError("gor2", "so_");
		            return;
		        }
		
		        InputStream inputStream;
		        OutputStream outputStream;
		
		        try {
		            if (1 == AppUtils.linkType) {
		                inputStream = ((BluetoothSocket) AppUtils.linkTwo).getInputStream();
		                outputStream = ((BluetoothSocket) AppUtils.linkTwo).getOutputStream();
		            } else {
		                inputStream = ((Socket) AppUtils.linkTwo).getInputStream();
		                outputStream = ((Socket) AppUtils.linkTwo).getOutputStream();
		            }
		        } catch (Throwable th) {
		            AppUtils.reportException("gor22", th);
		            return;
		        }
		
		        while (null != secondaryReader) {
		
		            byte[] data = readFrame(inputStream);
		            int len = data.length - 3;
		
		            if (len < 5) {
		                if (null != AppUtils.linkTwo && !isSocketClosed(AppUtils.linkTwo)) {
		                    closeSocket(AppUtils.linkTwo);
		                    connectionLost();
		                }
		                break;
		            } else if (len == 5) {
		                if (data[0] == 0x63 && data[1] == 0x6F && data[2] == 0x6E && data[3] == 0x66) { // conf
		                    PeerConnection.confirmed = true;
		                    continue;
		                } else if (data[0] == 0x66 && data[1] == 0x6F && data[2] == 0x74 && data[3] == 0x6F) { // foto

		                	if (!photosRequestedBySeatTwo) {
		                    	photosRequestedBySeatTwo = true;
		                    	sendPhotosLeft();
		                    } else {
		                    	photoAckedBySeatTwo = true;
		                    }
		
		                    continue;
		                } else if (data[0] == 0x66 && data[1] == 0x69 && data[2] == 0x73 && data[3] == 0x68) { // fish
		                    connectionLost();
		                    continue;
		                } else if (data[0] == 0x73 && data[1] == 0x74 && data[2] == 0x6F && data[3] == 0x6C) { // stol
		                	tableClosed();
		                    continue;
		                } else if (data[0] == 0x6F && data[1] == 0x76 && data[2] == 0x65 && data[3] == 0x72) { // over
		                    // over_ is the reply to the host's play_ frame. startPlay polls this
		                    // counter to know the peer has received the frame.
		                    AppUtils.unacknowledgedPeers--;
		                    break;
		                }
		            } else {
		                if (data[0] == 0x66 && data[1] == 0x6F && data[2] == 0x74 && data[3] == 0x6F) { // foto
		                    PeerConnection.writeFrame(false, "foto_".getBytes(), outputStream);
		                    showPhoto(data, len);
		                    continue;
		
		                } else if (data[0] == 0x63 && data[1] == 0x68 && data[2] == 0x61 && data[3] == 0x74) { // chat
		                    PeerConnection.writeFrame(false, "conf_".getBytes(), outputStream);
		
		                    // The copy drops the marker, because sendBytes adds one again.
		                    byte[] copy = Arrays.copyOf(data, len);
		
		                    // Index 7 holds the target seat digit after chat_ and the sender
		                    // digit. A 0 means everyone, so the message goes to each other peer
		                    // and is also shown here.
		                    if ('4' == data[7] || '0' == data[7]) {
		                        sendBytes(false, copy, AppUtils.linkFour);
		                    }
		                    if ('3' == data[7] || '0' == data[7]) {
		                        sendBytes(false, copy, AppUtils.linkThree);
		                    }
		                    if ('1' == data[7] || '0' == data[7]) {
		                        showNotice(new String(data, 5, len - 5).split("_"));
		                    }
		                    continue;
		                    
		                } else if (data[0] == 0x61 && data[1] == 0x75 && data[2] == 0x64 && data[3] == 0x69) { // audi
		                    PeerConnection.writeFrame(false, "conf_".getBytes(), outputStream);
		
		                    byte[] copy = Arrays.copyOf(data, len);
		
		                    if ('4' == data[7] || '0' == data[7]) {
		                        sendBytes(false, copy, AppUtils.linkFour);
		                    }
		                    if ('3' == data[7] || '0' == data[7]) {
		                        sendBytes(false, copy, AppUtils.linkThree);
		                    }
		                    if ('1' == data[7] || '0' == data[7]) {
		                        saveAudioFile(data, len);
		                    }
		                    
		                    continue;
		                    
		                } else if (data[0] == 0x70 && data[1] == 0x6C && data[2] == 0x61 && data[3] == 0x79) { // play
		
		                    // Unlike the linkOne reader, this one sends no over_ reply before
		                    // opening the screen.
		                    openScreen(new String(data, 5, len - 5).split("_"));
		
		                    break;
		                }
		
		                String[] args = new String(data, 0, len).split("_");
		                if (args.length < 3) continue;
		
		                int slot = Integer.parseInt(args[1]);
		                if (slot < 1 || slot > 4) continue;
		
		                int idx = Integer.parseInt(args[2]);
		                if (idx < 0 || idx > 37) continue;
		
		                PeerConnection.writeFrame(false, "conf_".getBytes(), outputStream);
		                waitWhileBusy();
		
		                // The move is relayed to the other two peers before it is applied here.
		                // Each relay waits for its own conf_, so all seats see the move before the
		                // host goes on.
		                if (null != AppUtils.linkThree) {
		                    sendBytes(true, Arrays.copyOf(data, len), AppUtils.linkThree);
		                }
		                if (null != AppUtils.linkFour) {
		                    sendBytes(true, Arrays.copyOf(data, len), AppUtils.linkFour);
		                }
		
		                if ("move".compareTo(args[0]) == 0) {
		                    tryMove(slot, AppUtils.getCard(slot, idx));
		                } else if ("answ".compareTo(args[0]) == 0) {
		                    tryAnswer(slot, AppUtils.getCard(slot, idx));
		                } else if ("addd".compareTo(args[0]) == 0) {
		                	tryThrowIn(slot, AppUtils.getCard(slot, idx));
		                } else if ("nmov".compareTo(args[0]) == 0) {
		                    PeerConnection.super.onMoveNext();
		                } else if ("nadd".compareTo(args[0]) == 0) {
		                    PeerConnection.super.onAddNext();
		                } else if ("take".compareTo(args[0]) == 0) {
		                    PeerConnection.super.onTake(slot);
		                } else if ("pere".compareTo(args[0]) == 0) {
		                    tryTransfer(slot, AppUtils.getCard(slot, idx));
		                } else if ("aper".compareTo(args[0]) == 0) {
		                    Card c = AppUtils.getCard(slot, idx);
		                    if (null == c) {
		                        connectionLost();
		                        AppUtils.logError("gor2", "ap_c_" + idx);
		                        break;
		                    } else {
		                        if (args.length < 4) {
		                            connectionLost();
		                            AppUtils.logError("gor2", "ap_ar_" + args.length);
		                            break;
		                        } else {
		                            int tableIndex = Integer.parseInt(args[3]);
		                            if (tableIndex < 1 || tableIndex > 7) {
		                                connectionLost();
		                                AppUtils.logError("gor2", "ap_in_" + tableIndex);
		                                break;
		                            } else {
		                                tryPlaceAt(slot, c, tableIndex);
		                            }
		                        }
		                    }
		                } else {
		                    busy = false;
		                }
		            }
		        }
		    } catch (Throwable th) {
		        AppUtils.reportException("gor2", th);
		    }
		}
		
	}
	
	private Thread tertiaryReader = null;
	
	/**
	 * Host reader for linkThree, the same as SecondaryReader with the roles of links two and three
	 * swapped. It serves photos through sendPhotosMiddle and relays to links two and four.
	 */
	private class TertiaryReader extends Thread {
		
		@Override
		public void run() {
		    try {
		        if (null == AppUtils.linkThree) {
		            AppUtils.logError("gor3", "so_");
		            return;
		        }
		
		        InputStream inputStream;
		        OutputStream outputStream;
		
		        try {
		            if (1 == AppUtils.linkType) {
		                inputStream = ((BluetoothSocket) AppUtils.linkThree).getInputStream();
		                outputStream = ((BluetoothSocket) AppUtils.linkThree).getOutputStream();
		            } else {
		                inputStream = ((Socket) AppUtils.linkThree).getInputStream();
		                outputStream = ((Socket) AppUtils.linkThree).getOutputStream();
		            }
		        } catch (Throwable th) {
		            AppUtils.reportException("gor32", th);
		            return;
		        }
		
		        while (null != tertiaryReader) {
		
		            byte[] data = readFrame(inputStream);
		            int len = data.length - 3;
		
		            if (len < 5) {
		                if (null != AppUtils.linkThree && !isSocketClosed(AppUtils.linkThree)) {
		                    closeSocket(AppUtils.linkThree);
		                    connectionLost();
		                }
		                break;
		            } else if (len == 5) {
		                if (data[0] == 0x63 && data[1] == 0x6F && data[2] == 0x6E && data[3] == 0x66) { // conf
		                    PeerConnection.confirmed = true;
		                    continue;
		                } else if (data[0] == 0x66 && data[1] == 0x6F && data[2] == 0x74 && data[3] == 0x6F) { // foto
		                	// This peer's first foto_ starts sendPhotosMiddle; later ones set
		                	// photoAckedBySeatThree.
		                	if (!photosRequestedBySeatThree) {
		                    	photosRequestedBySeatThree = true;
		                    	sendPhotosMiddle();
		                    } else {
		                    	photoAckedBySeatThree = true;
		                    }
		                    continue;
		                } else if (data[0] == 0x66 && data[1] == 0x69 && data[2] == 0x73 && data[3] == 0x68) { // fish
		                    connectionLost();
		                    continue;
		                } else if (data[0] == 0x73 && data[1] == 0x74 && data[2] == 0x6F && data[3] == 0x6C) { // stol
		                	tableClosed();
		                    continue;
		                } else if (data[0] == 0x6F && data[1] == 0x76 && data[2] == 0x65 && data[3] == 0x72) { // over
		                    AppUtils.unacknowledgedPeers--;
		                    break;
		                }
		            } else {
		                if (data[0] == 0x66 && data[1] == 0x6F && data[2] == 0x74 && data[3] == 0x6F) { // foto
		                    writeFrame(false, "foto_".getBytes(), outputStream);
		                    showPhoto(data, len);
		                    continue;
		
		                } else if (data[0] == 0x63 && data[1] == 0x68 && data[2] == 0x61 && data[3] == 0x74) { // chat
		                    writeFrame(false, "conf_".getBytes(), outputStream);
		
		                    byte[] copy = Arrays.copyOf(data, len);
		
		                    // Target 4 or 0 goes to linkFour, target 2 or 0 to linkTwo, and target
		                    // 1 or 0 is shown here.
		                    if ('4' == data[7] || '0' == data[7]) {
		                        sendBytes(false, copy, AppUtils.linkFour);
		                    }
		                    if ('2' == data[7] || '0' == data[7]) {
		                        sendBytes(false, copy, AppUtils.linkTwo);
		                    }
		                    if ('1' == data[7] || '0' == data[7]) {
		                        showNotice(new String(data, 5, len - 5).split("_"));
		                    }
		                    continue;
		                    
		                } else if (data[0] == 0x61 && data[1] == 0x75 && data[2] == 0x64 && data[3] == 0x69) { // audi
		                    writeFrame(false, "conf_".getBytes(), outputStream);
		
		                    byte[] copy = Arrays.copyOf(data, len);
		
		                    if ('4' == data[7] || '0' == data[7]) {
		                        sendBytes(false, copy, AppUtils.linkFour);
		                    }
		                    if ('2' == data[7] || '0' == data[7]) {
		                        sendBytes(false, copy, AppUtils.linkTwo);
		                    }
		                    if ('1' == data[7] || '0' == data[7]) {
		                        saveAudioFile(data, len);
		                    }
		                    
		                    continue;

		                } else if (data[0] == 0x70 && data[1] == 0x6C && data[2] == 0x61 && data[3] == 0x79) { // play
		
		                    openScreen(new String(data, 5, len - 5).split("_"));
		
		                    break;
		                }
		
		                String[] args = new String(data, 0, len).split("_");
		                if (args.length < 3) continue;
		
		                int slot = Integer.parseInt(args[1]);
		                if (slot < 1 || slot > 4) continue;
		
		                int idx = Integer.parseInt(args[2]);
		                if (idx < 0 || idx > 37) continue;
		
		                writeFrame(false, "conf_".getBytes(), outputStream);
		                waitWhileBusy();
		
		                // Moves from seat three are sent on to seats two and four, each waiting
		                // for confirmation, before being applied here.
		                if (null != AppUtils.linkTwo) {
		                    sendBytes(true, Arrays.copyOf(data, len), AppUtils.linkTwo);
		                }
		                if (null != AppUtils.linkFour) {
		                    sendBytes(true, Arrays.copyOf(data, len), AppUtils.linkFour);
		                }
		
		                if ("move".compareTo(args[0]) == 0) {
		                    tryMove(slot, AppUtils.getCard(slot, idx));
		                } else if ("answ".compareTo(args[0]) == 0) {
		                    tryAnswer(slot, AppUtils.getCard(slot, idx));
		                } else if ("addd".compareTo(args[0]) == 0) {
		                	tryThrowIn(slot, AppUtils.getCard(slot, idx));
		                } else if ("nmov".compareTo(args[0]) == 0) {
		                    PeerConnection.super.onMoveNext();
		                } else if ("nadd".compareTo(args[0]) == 0) {
		                    PeerConnection.super.onAddNext();
		                } else if ("take".compareTo(args[0]) == 0) {
		                    PeerConnection.super.onTake(slot);
		                } else if ("pere".compareTo(args[0]) == 0) {
		                    tryTransfer(slot, AppUtils.getCard(slot, idx));
		                } else if ("aper".compareTo(args[0]) == 0) {
		                    Card c = AppUtils.getCard(slot, idx);
		                    if (null == c) {
		                        connectionLost();
		                        AppUtils.logError("gor3", "ap_c_" + idx);
		                        break;
		                    } else {
		                        if (args.length < 4) {
		                            connectionLost();
		                            AppUtils.logError("gor3", "ap_ar_" + args.length);
		                            break;
		                        } else {
		                            int tableIndex = Integer.parseInt(args[3]);
		                            if (tableIndex < 1 || tableIndex > 7) {
		                                connectionLost();
		                                AppUtils.logError("gor3", "ap_in_" + tableIndex);
		                                break;
		                            } else {
		                                tryPlaceAt(slot, c, tableIndex);
		                            }
		                        }
		                    }
		                } else {
		                    busy = false;
		                }
		            }
		        }
		    } catch (Throwable th) {
		        AppUtils.logDebug("gor3", th.getMessage());
		    }
		}
		
	}
	
	private Thread quaternaryReader = null;
	
	/**
	 * Host reader for linkFour, which serves photos through sendPhotosRight and relays to links
	 * two and three.
	 */
	private class QuaternaryReader extends Thread {
		
		@Override
		public void run() {
		    try {
		        if (null == AppUtils.linkFour) {
		            AppUtils.logError("gor4", "so_");
		            return;
		        }
		
		        InputStream inputStream;
		        OutputStream outputStream;
		
		        try {
		            if (1 == AppUtils.linkType) {
		                inputStream = ((BluetoothSocket) AppUtils.linkFour).getInputStream();
		                outputStream = ((BluetoothSocket) AppUtils.linkFour).getOutputStream();
		            } else {
		                inputStream = ((Socket) AppUtils.linkFour).getInputStream();
		                outputStream = ((Socket) AppUtils.linkFour).getOutputStream();
		            }
		        } catch (Throwable th) {
		            AppUtils.reportException("gor42", th);
		            return;
		        }
		
		        while (null != quaternaryReader) {
		
		            byte[] data = readFrame(inputStream);
		            int len = data.length - 3;
		
		            if (len < 5) {
		                if (null != AppUtils.linkFour && !isSocketClosed(AppUtils.linkFour)) {
		                    closeSocket(AppUtils.linkFour);
		                    connectionLost();
		                }
		                break;
		            } else if (len == 5) {
		                if (data[0] == 0x63 && data[1] == 0x6F && data[2] == 0x6E && data[3] == 0x66) { // conf
		                    PeerConnection.confirmed = true;
		                    continue;
		                } else if (data[0] == 0x66 && data[1] == 0x6F && data[2] == 0x74 && data[3] == 0x6F) { // foto
		                	// This peer's first foto_ starts sendPhotosRight; later ones set
		                	// photoAckedBySeatFour.
		                	if (!photosRequestedBySeatFour) {
		                    	photosRequestedBySeatFour = true;
		                    	sendPhotosRight();
		                    } else {
		                    	photoAckedBySeatFour = true;
		                    }
		                    continue;
		                } else if (data[0] == 0x66 && data[1] == 0x69 && data[2] == 0x73 && data[3] == 0x68) { // fish
		                    connectionLost();
		                    continue;
		                } else if (data[0] == 0x73 && data[1] == 0x74 && data[2] == 0x6F && data[3] == 0x6C) { // stol
		                	tableClosed();
		                    continue;
		                } else if (data[0] == 0x6F && data[1] == 0x76 && data[2] == 0x65 && data[3] == 0x72) { // over
		                    AppUtils.unacknowledgedPeers--;
		                    break;
		                }
		            } else {
		                if (data[0] == 0x66 && data[1] == 0x6F && data[2] == 0x74 && data[3] == 0x6F) { // foto
		                    writeFrame(false, "foto_".getBytes(), outputStream);
		                    showPhoto(data, len);
		                    continue;
		
		                } else if (data[0] == 0x63 && data[1] == 0x68 && data[2] == 0x61 && data[3] == 0x74) { // chat
		                    writeFrame(false, "conf_".getBytes(), outputStream);
		
		                    byte[] copy = Arrays.copyOf(data, len);
		
		                    // Target 3 or 0 goes to linkThree, target 2 or 0 to linkTwo, and
		                    // target 1 or 0 is shown here.
		                    if ('3' == data[7] || '0' == data[7]) {
		                        sendBytes(false, copy, AppUtils.linkThree);
		                    }
		                    if ('2' == data[7] || '0' == data[7]) {
		                        sendBytes(false, copy, AppUtils.linkTwo);
		                    }
		                    if ('1' == data[7] || '0' == data[7]) {
		                        showNotice(new String(data, 5, len - 5).split("_"));
		                    }
		                    continue;
		                    
		                } else if (data[0] == 0x61 && data[1] == 0x75 && data[2] == 0x64 && data[3] == 0x69) { // audi
		                    writeFrame(false, "conf_".getBytes(), outputStream);
		
		                    byte[] copy = Arrays.copyOf(data, len);
		
		                    if ('3' == data[7] || '0' == data[7]) {
		                        sendBytes(false, copy, AppUtils.linkThree);
		                    }
		                    if ('2' == data[7] || '0' == data[7]) {
		                        sendBytes(false, copy, AppUtils.linkTwo);
		                    }
		                    if ('1' == data[7] || '0' == data[7]) {
		                        saveAudioFile(data, len);
		                    }
		                    
		                    continue;

		                } else if (data[0] == 0x70 && data[1] == 0x6C && data[2] == 0x61 && data[3] == 0x79) { // play
		
		                    openScreen(new String(data, 5, len - 5).split("_"));
		
		                    break;
		                }
		
		                String[] args = new String(data, 0, len).split("_");
		                if (args.length < 3) continue;
		
		                int slot = Integer.parseInt(args[1]);
		                if (slot < 1 || slot > 4) continue;
		
		                int idx = Integer.parseInt(args[2]);
		                if (idx < 0 || idx > 37) continue;
		
		                writeFrame(false, "conf_".getBytes(), outputStream);
		                waitWhileBusy();
		
		                // Moves from seat four are sent on to seats two and three, each waiting
		                // for confirmation, before being applied here.
		                if (null != AppUtils.linkTwo) {
		                    sendBytes(true, Arrays.copyOf(data, len), AppUtils.linkTwo);
		                }
		                if (null != AppUtils.linkThree) {
		                    sendBytes(true, Arrays.copyOf(data, len), AppUtils.linkThree);
		                }
		
		                if ("move".compareTo(args[0]) == 0) {
		                    tryMove(slot, AppUtils.getCard(slot, idx));
		                } else if ("answ".compareTo(args[0]) == 0) {
		                    tryAnswer(slot, AppUtils.getCard(slot, idx));
		                } else if ("addd".compareTo(args[0]) == 0) {
		                	tryThrowIn(slot, AppUtils.getCard(slot, idx));
		                } else if ("nmov".compareTo(args[0]) == 0) {
		                    PeerConnection.super.onMoveNext();
		                } else if ("nadd".compareTo(args[0]) == 0) {
		                    PeerConnection.super.onAddNext();
		                } else if ("take".compareTo(args[0]) == 0) {
		                    PeerConnection.super.onTake(slot);
		                } else if ("pere".compareTo(args[0]) == 0) {
		                    tryTransfer(slot, AppUtils.getCard(slot, idx));
		                } else if ("aper".compareTo(args[0]) == 0) {
		                    Card c = AppUtils.getCard(slot, idx);
		                    if (null == c) {
		                        connectionLost();
		                        AppUtils.logError("gor4", "ap_c_" + idx);
		                        break;
		                    } else {
		                        if (args.length < 4) {
		                            connectionLost();
		                            AppUtils.logError("gor4", "ap_ar_" + args.length);
		                            break;
		                        } else {
		                            int tableIndex = Integer.parseInt(args[3]);
		                            if (tableIndex < 1 || tableIndex > 7) {
		                                connectionLost();
		                                AppUtils.logError("gor4", "ap_in_" + tableIndex);
		                                break;
		                            } else {
		                                tryPlaceAt(slot, c, tableIndex);
		                            }
		                        }
		                    }
		                } else {
		                    busy = false;
		                }
		            }
		        }
		    } catch (Throwable th) {
		        AppUtils.reportException("gor4", th);
		    }
		}
		
	}

   	@Override
   	public void stopThreads() {
   		try {
   		    if (null != primaryReader) {
   		        try {
   		        	primaryReader.interrupt();
   		        } catch (Throwable ignored) {}
   		        primaryReader = null;
   		    }
   		    if (null != secondaryReader) {
   		        try {
   		        	secondaryReader.interrupt();
   		        } catch (Throwable ignored) {}
   		        secondaryReader = null;
   		    }
   		    if (null != tertiaryReader) {
   		        try {
   		        	tertiaryReader.interrupt();
   		        } catch (Throwable ignored) {}
   		        tertiaryReader = null;
   		    }
   		    if (null != quaternaryReader) {
   		        try {
   		        	quaternaryReader.interrupt();
   		        } catch (Throwable ignored) {}
   		        quaternaryReader = null;
   		    }
   		    
   		} catch (Throwable th) {
   			AppUtils.reportException("goc", th);
   		}
   	}

    /**
     * Starts a new deal from seat 1, only after a finished game and when no restart is already
     * running. Under link type 2 it only broadcasts the play settings. Otherwise it moves the
     * peers into the lowest seats, sends each a play_ frame naming its seat, and opens the local
     * screen.
     */
    @Override
    protected boolean startPlay() {
        try {
            if (1 != AppUtils.getOwnSeat()) return false;
            if (restarting) return false;
            if (!gameOver) return false;

            String seatFourName, seatThreeName, seatTwoName;
            Bitmap seatFourPhoto, seatThreePhoto, seatTwoPhoto;
            // Seat settings go out as 1 or 0 flags plus AppUtils.variantCode, on a background
            // thread because broadcast blocks on the sockets.
            if (AppUtils.linkType == 2) {
                restarting = true;
                ready = false;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                        	 PeerConnection.broadcast(false, "play_" + (AppUtils.transferMode ? "1_" : "0_") +
                                     (AppUtils.teamMode ? "1_" : "0_") + AppUtils.variantCode + "_");
                        } catch (Throwable th) {
                        	AppUtils.reportException("gotn4", th);
                        }
                    }
                }.start();
                return true;
            } else {
                seatFourName = "";
                seatThreeName = "";
                seatTwoName = "";

                seatFourPhoto = null;
                seatThreePhoto = null;
                seatTwoPhoto = null;

                // Seat three is filled first, from linkFour or else linkTwo. Seat four then takes
                // linkTwo if it is still free. For example, with only links two and four
                // connected, two moves to three and four stays, so a two-peer table always uses
                // seats three and four.
                if (null != AppUtils.linkThree) {
                    // Each name is prefixed by 1 or 0 from that hand's male flag, and the photo is
                    // the row's current icon.
                    seatThreeName = (AppUtils.handThree.male ? "1" : "0") + seatRowThree.getLabelText();
                    seatThreePhoto = seatRowThree.getIconBitmap();
                } else if (null != AppUtils.linkFour) {
                    seatThreeName = (AppUtils.handFour.male ? "1" : "0") + seatRowFour.getLabelText();
                    seatThreePhoto = seatRowFour.getIconBitmap();
                    AppUtils.linkThree = AppUtils.linkFour;
                    AppUtils.linkFour = null;
                } else if (null != AppUtils.linkTwo) {
                    seatThreeName = (AppUtils.handTwo.male ? "1" : "0") + seatRowTwo.getLabelText();
                    seatThreePhoto = seatRowTwo.getIconBitmap();
                    AppUtils.linkThree = AppUtils.linkTwo;
                    AppUtils.linkTwo = null;
                }
                if (null != AppUtils.linkFour) {
                    seatFourName = (AppUtils.handFour.male ? "1" : "0") + seatRowFour.getLabelText();
                    seatFourPhoto = seatRowFour.getIconBitmap();
                } else if (null != AppUtils.linkTwo) {
                    seatFourName = (AppUtils.handTwo.male ? "1" : "0") + seatRowTwo.getLabelText();
                    seatFourPhoto = seatRowTwo.getIconBitmap();
                    AppUtils.linkFour = AppUtils.linkTwo;
                    AppUtils.linkTwo = null;
                }
                if (null != AppUtils.linkTwo) {
                    seatTwoName = (AppUtils.handTwo.male ? "1" : "0") + seatRowTwo.getLabelText();
                    seatTwoPhoto = seatRowTwo.getIconBitmap();
                }
            }

            // Without a peer for seat three there is no game, and the restart flags stay
            // unchanged.
            if (seatThreeName.length() == 0) return false;

            restarting = true;
            ready = false;

            super.clearViews();

            // The shuffled code, this device's flag and name, then the names for seats two, three
            // and four, each followed by an underscore. A peer prepends its seat number, so
            // openScreen sees the code fields first and the names after them.
            final String result = AppUtils.buildShuffledCode() + (AppUtils.playerMale ? "_1" : "_0") +
                    AppUtils.playerName + "_" + seatTwoName + "_" + seatThreeName + "_" + seatFourName + "_";
            // Final copies let the delayed runnable set the icons after the seat rows have been
            // rebuilt.
            final Bitmap shownSeatFourPhoto = seatFourPhoto;
            final Bitmap shownSeatThreePhoto = seatThreePhoto;
            final Bitmap shownSeatTwoPhoto = seatTwoPhoto;
            
            new Thread(){
                public void run(){
                    try {
                        // A 1.5-second pause before sending play_ frames.
                        Thread.sleep(1500);
                    } catch (Throwable ignored) {}

                	try {
	                    // After the seat moves above, a present linkTwo means all three peers and
	                    // a present linkFour without linkTwo means two. The readers lower this
	                    // count by one for each over_ reply.
	                    AppUtils.unacknowledgedPeers = 1;
	                    if (null != AppUtils.linkTwo) {
	                        AppUtils.unacknowledgedPeers = 3;
	                    } else if (null != AppUtils.linkFour) {
	                        AppUtils.unacknowledgedPeers = 2;
	                    }
	
	                    // Each peer gets its own seat number in front of the shared text. Before
	                    // the next peer, the thread waits up to 200 times 50 ms, 10 seconds, for
	                    // the count to drop.
	                    if (null != AppUtils.linkTwo) {
	                    	int pendingBefore = AppUtils.unacknowledgedPeers;
	                        sendBytes(false, ("play_2_" + result).getBytes(), AppUtils.linkTwo);
	                        int i = 0;
	                        while (pendingBefore == AppUtils.unacknowledgedPeers && i < 200) {
	                            try {
	                                Thread.sleep(50);
	                            } catch (Throwable ignored) {}
	                            i++;
	                        }
	                    }
	
	                    if (null != AppUtils.linkThree) {
	                       int pendingBefore = AppUtils.unacknowledgedPeers;
	                        sendBytes(false, ("play_3_" + result).getBytes(), AppUtils.linkThree);
	                        int i = 0;
	                        while (pendingBefore == AppUtils.unacknowledgedPeers && i < 200) {
	                            try {
	                                Thread.sleep(50);
	                            } catch (Throwable ignored) {}
	                            i++;
	                        }
	                    }
	
	                    if (null != AppUtils.linkFour) {
	                       int pendingBefore = AppUtils.unacknowledgedPeers;
	                        sendBytes(false, ("play_4_" + result).getBytes(), AppUtils.linkFour);
	                        int i = 0;
	                        while (pendingBefore == AppUtils.unacknowledgedPeers && i < 200) {
	                            try {
	                                Thread.sleep(50);
	                            } catch (Throwable ignored) {}
	                            i++;
	                        }
	                    }

                        GameBase rootView = AppUtils.rootView;

                        // The host opens its own screen as seat 1 with the same text, through the
                        // same path the peers use.
                        openScreen(("1_" + result).split("_"));

                        int i = 0;
                        // Waits up to one second for the new screen to replace AppUtils.rootView,
                        // so the icons below go to the new view.
                        while (rootView == AppUtils.rootView && i < 10) {
                            try {
                                Thread.sleep(100);
                            } catch (Throwable ignored) {}
                            i++;
                        }

                        Handler handler = new Handler(getContext().getMainLooper());
                        // The photos are set a further second later, with the same 270, 0 and 90
                        // rotations that seat 1 uses in showPhoto.
                        handler.postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                try {
                                    if (null != AppUtils.linkTwo && null != shownSeatTwoPhoto) {
                                        AppUtils.rootView.seatRowTwo.setIconImage(shownSeatTwoPhoto, 270.0F);
                                    }
                                    if (null != AppUtils.linkThree && null != shownSeatThreePhoto) {
                                        AppUtils.rootView.seatRowThree.setIconImage(shownSeatThreePhoto, 0.0F);
                                    }
                                    if (null != AppUtils.linkFour && null != shownSeatFourPhoto) {
                                        AppUtils.rootView.seatRowFour.setIconImage(shownSeatFourPhoto, 90.0F);
                                    }
                                } catch (Throwable th) {
                                    AppUtils.reportException("gotn3", th);
                                }
                            }
                        }, 1000);
                    } catch (Throwable th) {
                        AppUtils.reportException("gotn2", th);
                    }
                }
            }.start();
            return true;
        } catch (Throwable th) {
            AppUtils.reportException("gotn", th);
        }
        return false;
    }
    
}
