/*
 * Runs the Bluetooth lobby. The constructor asks the system to make the device discoverable for
 * 600 seconds and notes whether the radio was off. Hosting renames the adapter to "durak_" plus
 * the player name and runs an accept thread that hands each socket to admitPeer. Discovery
 * collects nearby devices whose names carry that prefix into two index-aligned lists, so a choice
 * on the board maps back to a device. Choosing a host with button 51 stops both and joins on a
 * background thread. restoreAdapter undoes the renaming and, when needed, the power state.
 */
package gam.kin.pka.discovery;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdServiceInfo;
import android.view.View;

import app.cardgame.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth lobby (mode 1). Hosts a game by accepting join requests on an RFCOMM server
 * socket, the adapter named with the prefix NsdGameDiscovery advertises, while also discovering
 * other hosts. Choosing a host stops both and connects to it as a client. Handshake and frames are
 * NsdGameDiscovery's, over BluetoothSockets.
 */
public final class BluetoothLink extends GameScreen {

    /**
     * The RFCOMM service every table listens on and every joiner connects to.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("5d1f6f38-9c1a-4e57-8b0e-6a72d0a4c160");

    /**
     * The adapter's own name while this app has renamed it, and whether this app switched it on.
     */
    private static String savedName = null;
    /**
     * Static, so it outlives the screen. The constructor sets it whenever the radio was off, and
     * restoreAdapter then switches the radio off once.
     */
    private static boolean switchedOn = false;

    /**
     * Fixed when the screen is built. The prefix is what the receiver filters on and what
     * onMessage adds back before comparing.
     */
    private final String serviceName = "durak_" + AppUtils.playerName;

    /**
     * Package-private. The accept thread assigns it, while setHosting closes and clears it from
     * the caller's thread.
     */
    BluetoothServerSocket serverSocket = null;
    private BluetoothDevice selectedDevice = null;

    /**
     * Parallel to discoveredDevices: entry i in both is the same host. They are always added and
     * cleared together.
     */
    private final List<NsdServiceInfo> discoveredServices = new ArrayList<>();
    private final List<BluetoothDevice> discoveredDevices = new ArrayList<>();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /* <discovery> */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The device name may be null when the remote name is unknown, which the check
                // below filters out.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();

                if (name == null || !name.startsWith("durak_")) return;
                // Drops this device's own name.
                if (name.contains(AppUtils.playerName)) return;

                // ACTION_FOUND can arrive more than once for a device, so a name already listed is
                // skipped.
                for (NsdServiceInfo service : discoveredServices)
                    if (name.compareTo(service.getServiceName()) == 0)
                        return;

                // The board lists service names, so each device's name is wrapped in one.
                NsdServiceInfo si = new NsdServiceInfo();
                si.setServiceName(name);
                discoveredServices.add(si);
                discoveredDevices.add(device);
                // The board is given the whole list again on each new host.
                boardView.setEntries(discoveredServices);
            }
            catch (final Throwable ex) {
                AppUtils.logDebug("djbdf", ex.getMessage());
            }
        }
    };
    /* </discovery> */

    public BluetoothLink() {
        // Lobby mode 1, Bluetooth.
        super(1);

        try {
            // The request switches the radio on when it is off; MainActivity answers its result 600
            // with setHosting(true) and setDiscovering(true).
            if (!adapter.isEnabled()) switchedOn = true;

            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Visible to other devices for 600 seconds. The result comes back to the activity
            // under the given request code.
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 600);
            ((Activity) getContext()).startActivityForResult(intent, 160760);
        }
        catch (final Throwable ex) {
            AppUtils.logDebug("djb", ex.getMessage());
        }
    }

    /**
     * Gives the adapter back its own name, and switches it off again if this app switched it on.
     */
    public static void restoreAdapter() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Does nothing on a device without Bluetooth.
            if (adapter == null) return;

            if (savedName != null) {
                adapter.setName(savedName);
                // Cleared so a second call does not rename the adapter again.
                savedName = null;
            }

            if (switchedOn) {
                // Cleared before disabling, so the radio is switched off at most once per time it
                // was switched on here.
                switchedOn = false;
                adapter.disable();
            }
        }
        catch (final Throwable ex) {
            AppUtils.logDebug("djbs", ex.getMessage());
        }
    }

    private void connectToDevice(final BluetoothDevice device) {
        // Connecting blocks, so it runs on its own thread.
        new Thread() {
            public void run() {
                final BluetoothSocket s;

                try {
                    s = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                    // A failure to create or connect the socket is reported as a lost link,
                    // without logging.
                    s.connect();
                }
                catch (final Throwable ex) {
                    onLinkLost();
                    return;
                }

                try {
                    String[] roster = requestJoin(s, s.getInputStream(), s.getOutputStream());
                    // A null roster ends the thread here, without starting the reader or showing
                    // the stage.
                    if (roster == null) return;
                    startReader();
                    showStage();
                    updatePlayers(roster);
                }
                catch (final Throwable ex) {
                    onLinkLost();
                    AppUtils.logDebug("djbc", ex.getMessage());
                }
            }
        }.start();
    }

    @Override
    protected void onActivated(boolean set) {
        super.onActivated(set);

        // The answer to the pending join request, as in NsdGameDiscovery.
        joinAccepted = set;
        // The accept value is written first, so by the time joinAnswered is true the answer is
        // already in place.
        joinAnswered = true;
    }

    @Override
    public void onButtonClick(View v, int data) {
        super.onButtonClick(v, data);

        if (data == 51) {
            // Pressing join with no matching device reports a lost link instead of connecting.
            if (selectedDevice == null) {
                onLinkLost();
                return;
            }

            // Hosting stops first, which closes the server socket and restores the adapter's name.
            // Discovery is cancelled too, as an inquiry still running slows RFCOMM connects.
            setHosting(false);
            setDiscovering(false);
            connectToDevice(selectedDevice);
        }
    }

    @Override
    public void onMessage(String serverName) {
        try {
            super.onMessage(serverName);
            // Reset first, so a name that no longer matches leaves no earlier device selected.
            selectedDevice = null;

            for (int i = 0; i < discoveredServices.size(); i++)
                if (("durak_" + serverName).compareTo(discoveredServices.get(i).getServiceName()) == 0) {
                    selectedDevice = discoveredDevices.get(i);
                    break;
                }
        }
        catch (final Throwable ex) {
            AppUtils.logDebug("djbol", ex.getMessage());
        }
    }

    @Override
    void sendText(String message) {
        // linkType is 1 here, so this writes to every Bluetooth link.
        PeerConnection.broadcast(false, message);
    }

    /**
     * Hosting: the adapter takes the table's name and the server socket accepts join requests.
     * setHosting(false) stops hosting and gives the adapter its own name back.
     */
    @Override
    public void setHosting(boolean set) {
        // Every call first tears down any running accept loop and server socket, so repeated calls
        // never leave two loops listening.
        if (acceptThread != null) { acceptThread.interrupt(); acceptThread = null; }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            }
            catch (Throwable ex) { }

            serverSocket = null;
        }

        try {
            // Restores the adapter's own name even when hosting again. savedName is kept for
            // restoreAdapter.
            if (savedName != null) adapter.setName(savedName);

            if (!set) return;

            // Saved only the first time, so the table's own name is never stored as the adapter's
            // real name.
            if (savedName == null) savedName = adapter.getName();
            adapter.setName(serviceName);
        }
        catch (final Throwable ex) {
            AppUtils.logDebug("djbn", ex.getMessage());
        }

        acceptThread = new Thread() {
            public void run() {
                try {
                    serverSocket = adapter.listenUsingRfcommWithServiceRecord("durak", SERVICE_UUID);
                }
                catch (final Throwable ex) {
                    AppUtils.logDebug("djba2", ex.getMessage());
                }

                try {
                    if (serverSocket == null) { AppUtils.logError("djba3", "ss_"); return; }

                    // Ends when setHosting clears acceptThread or the socket, or when accept
                    // throws.
                    while (serverSocket != null && acceptThread != null) {
                        final BluetoothSocket s;

                        try {
                            // Throws once setHosting closes the socket or interrupts this thread.
                            s = serverSocket.accept();
                        }
                        catch (final Throwable ex) { break; }

                        // A false answer from admitPeer ends accepting, and the server socket is
                        // closed below.
                        if (!admitPeer(s, s.getInputStream(), s.getOutputStream())) break;
                    }

                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        }
                        catch (Throwable ex) { }

                        serverSocket = null;
                    }
                }
                catch (final Throwable ex) {
                    AppUtils.reportException("djba", ex);
                }
            }
        };

        acceptThread.start();
    }

    /**
     * Discovery: ACTION_FOUND broadcasts fill the board. setDiscovering(false) stops it.
     */
    @Override
    public void setDiscovering(boolean set) {
        // Every call cancels discovery and unregisters first. Unregistering a receiver that was
        // never registered throws, which is swallowed, so the call is harmless when nothing runs.
        try { adapter.cancelDiscovery(); } catch (Throwable ex) { }
        try { getContext().unregisterReceiver(discoveryReceiver); } catch (Throwable ex) { }

        if (!set) return;

        try {
            // Both lists are emptied before the receiver is registered, so the board starts empty
            // and the indexes stay aligned.
            discoveredServices.clear();
            discoveredDevices.clear();
            boardView.setEntries(discoveredServices);

            getContext().registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            adapter.startDiscovery();
        }
        catch (final Throwable ex) {
            AppUtils.logDebug("djbi", ex.getMessage());
        }
    }
}
