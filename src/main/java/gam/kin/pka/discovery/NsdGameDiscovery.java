/*
 * Finds and joins peers on the local network through Android network service discovery, and hosts
 * a game that others can join. Hosting opens a server socket on a free port from a background
 * thread, advertises it as "durak_" plus the player name, and passes each accepted socket to
 * admitPeer. Discovery collects other "durak_" services into a list shown by boardView. The user
 * picks one by name through onMessage, and button data 51 stops hosting and discovery, then
 * resolves and connects to the choice. A successful join stores the socket in AppUtils.linkOne,
 * and sendText writes frames to the four link slots.
 */
package gam.kin.pka.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;

import app.cardgame.AppUtils;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class NsdGameDiscovery extends GameScreen {

    public NsdGameDiscovery() {
        super(3);

        // Hosting and discovery both start as soon as the screen is constructed.
        setHosting(true);
        setDiscovering(true);
    }

    /**
     * Peers keep only names with the "durak_" prefix and drop any name containing their own
     * playerName, so the tag is what hides this device's own advertisement.
     */
    private final String serviceName = "durak_" + AppUtils.playerName;

    /**
     * Written by the accept thread and read or closed by setHosting on the caller's thread; null
     * means nothing is hosted.
     */
    private ServerSocket serverSocket = null;
    private NsdServiceInfo selectedService = null;

    private final List<NsdServiceInfo> discoveredServices = new ArrayList<>();
    /**
     * Fetched once at construction, so AppUtils.rootView must be set before this screen is
     * created.
     */
    private final NsdManager nsdManager = ((NsdManager)AppUtils.rootView.getContext().getSystemService(Context.NSD_SERVICE));

    /* <registration> */
    private final NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) { }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) { }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) { }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) { }
    };
    /* </registration> */

    /* <discovery> */
    private final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {

        @Override
        public void onDiscoveryStarted(String regType) { }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            try {
                String name = serviceInfo.getServiceName();

                if (!name.startsWith("durak_")) return;
                if (name.contains(AppUtils.playerName)) return;

                // Discovery can report the same service more than once; names are compared exactly
                // and the first entry wins. Entries are never removed on loss, only when
                // setDiscovering(true) clears the list.
                for (NsdServiceInfo service : discoveredServices)
                    if (name.compareTo(service.getServiceName()) == 0)
                        return;

                discoveredServices.add(serviceInfo);
                boardView.setEntries(discoveredServices);
            }
            catch (final Throwable ex) {
                AppUtils.logDebug("djwdlsf", ex.getMessage());
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) { }

        @Override
        public void onDiscoveryStopped(String serviceType) { }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) { }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) { }
    };
    /* </discovery> */

    /* <serviceResolve> */
    private final NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // A failed resolve ends the same way as a failed connection.
            onLinkLost();
        }

        @Override
        public void onServiceResolved(NsdServiceInfo info) {
            if (info == null) { AppUtils.logDebug("djwrl", "si_null"); return; }
            connectToService(info);
        }
    };
    /* </serviceResolve> */

    private void connectToService(final NsdServiceInfo service) {
        // Runs on its own thread because opening the socket and waiting for the host's reply both
        // block.
        new Thread() {
            public void run() {
                final Socket s;

                try {
                    s = new Socket(service.getHost(), service.getPort());
                }
                catch (final Throwable ex) {
                    try {
                        onLinkLost();
                    }
                    catch (Throwable ex2) { onLinkLost(); AppUtils.logDebug("djwc", ex2.getMessage()); }

                    return;
                }

                try {
                    // The join request is "join_", one gender character, then playerName. The
                    // host reads the name from offset 5, so the flag becomes the first character
                    // of that name.
                    String msg = "join_" + (AppUtils.playerMale ? "1" : "0") + AppUtils.playerName;
                    // The client sends its join frame first and then blocks on a single reply
                    // frame from the host.
                    PeerConnection.writeFrame(false, msg.getBytes(), s.getOutputStream());

                    byte[] frame = PeerConnection.readFrame(s.getInputStream());
                    byte[] prefix = new byte[6];
                    // The last three bytes of the reply are left out of every check. A reply needs
                    // at least nine bytes: for example, an eight-byte frame gives length 5 and is
                    // refused.
                    int length = frame.length - 3;

                    if (length < prefix.length) {
                        PeerConnection.closeSocket(s);
                        onLinkLost();
                        return;
                    }

                    System.arraycopy(frame, 0, prefix, 0, prefix.length);

                    /* an accepted join is answered with a frame starting with "stol" */
                    boolean success = prefix[0] == 's' && prefix[1] == 't' && prefix[2] == 'o' && prefix[3] == 'l';

                    if (success) {
                        setWaiting(false);
                        // On the client, linkOne holds the link to the host; sendText writes to
                        // every non-null slot.
                        AppUtils.linkOne = s;
                        startReader();
                        showStage();
                        // The roster is bytes 5 up to length, split on "_"; e.g. a 20-byte frame
                        // gives offsets 5 to 16. Byte 4 is not checked.
                        updatePlayers(new String(frame, prefix.length - 1, length - prefix.length + 1).split("_"));
                    }
                    else {
                        // A reply that does not start with "stol" closes the socket and counts as
                        // a lost link.
                        PeerConnection.closeSocket(s);
                        onLinkLost();
                    }
                }
                catch (final Throwable ex) {
                    PeerConnection.closeSocket(s);
                    onLinkLost();
                    AppUtils.logDebug("djwc", ex.getMessage());
                }
            }
        }.start();
    }

    private void registerService(boolean register) {
        // Unregistering first means a new registration replaces the old one. The call throws when
        // nothing is registered, and that is ignored.
        try { nsdManager.unregisterService(registrationListener); } catch (Throwable ex) { }

        if (!register) return;

        try {
            // Without an open server socket there is no port to advertise, so nothing is
            // registered. The accept thread in setHosting calls this after it creates the socket.
            if (serverSocket != null) {
                NsdServiceInfo si = new NsdServiceInfo();

                // Must match the type passed to discoverServices in setDiscovering.
                si.setServiceType("_http._tcp.");
                si.setServiceName(serviceName);
                // The port comes from the socket opened on port 0, so it is whatever free port the
                // system picked.
                si.setPort(serverSocket.getLocalPort());

                nsdManager.registerService(si, NsdManager.PROTOCOL_DNS_SD, registrationListener);
            }
        }
        catch (final Throwable ex) {
            AppUtils.reportException("djwr", ex);
        }
    }

    @Override
    protected void onActivated(boolean set) {
        super.onActivated(set);

        // This answers the pending join request: joinAccepted holds accept or decline, and
        // joinAnswered = true releases the wait loop on the accept thread.
        joinAccepted = set;
        joinAnswered = true;
    }

    @Override
    public void onButtonClick(View v, int data) {
        super.onButtonClick(v, data);

        switch (data) {
            case 51: {
                // With no service chosen through onMessage, the join attempt ends as a lost link.
                if (selectedService == null) {
                    onLinkLost();
                    return;
                }

                // Hosting and discovery stop before resolving, so this device stops advertising
                // itself and the list stops growing while it joins.
                setHosting(false);
                setDiscovering(false);

                try {
                    nsdManager.resolveService(selectedService, resolveListener);
                }
                catch (final Throwable ex) {
                    AppUtils.reportException("djwob", ex);
                }
            }
            break;
        }
    }

    @Override
    public void onMessage(String serverName) {
        try {
            super.onMessage(serverName);
            // The selection is cleared first, so a name with no exact match leaves nothing
            // selected. For example, "Ann" selects only a service named "durak_Ann".
            selectedService = null;

            for (NsdServiceInfo si : discoveredServices)
                if (("durak_" + serverName).compareTo(si.getServiceName()) == 0) {
                    selectedService = si;
                    break;
                }
        }
        catch (final Throwable ex) {
            AppUtils.logDebug("djwol", ex.getMessage());
        }
    }

    @Override
    void sendText(String message) {
        try {
            // Each slot is written only if it is non-null and connected. One try covers all four
            // slots, so an exception on one slot skips the slots after it.
            if (AppUtils.linkOne != null && ((Socket)AppUtils.linkOne).isConnected())
                PeerConnection.writeFrame(false, message.getBytes(), ((Socket)AppUtils.linkOne).getOutputStream());

            if (AppUtils.linkTwo != null && ((Socket)AppUtils.linkTwo).isConnected())
                PeerConnection.writeFrame(false, message.getBytes(), ((Socket)AppUtils.linkTwo).getOutputStream());

            if (AppUtils.linkThree != null && ((Socket)AppUtils.linkThree).isConnected())
                PeerConnection.writeFrame(false, message.getBytes(), ((Socket)AppUtils.linkThree).getOutputStream());

            if (AppUtils.linkFour != null && ((Socket)AppUtils.linkFour).isConnected())
                PeerConnection.writeFrame(false, message.getBytes(), ((Socket)AppUtils.linkFour).getOutputStream());
        }
        catch (final Throwable ex) {
            AppUtils.logDebug("djww", ex.getMessage());
        }
    }

    @Override
    void setHosting(boolean set) {
        // Always tears down the previous accept thread, socket and advertisement; setHosting(false)
        // only stops hosting. Interrupting does not unblock accept(), but closing the socket does,
        // and the null acceptThread ends the loop.
        if (acceptThread != null) { acceptThread.interrupt(); acceptThread = null; }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            }
            catch (Throwable ex) { }

            serverSocket = null;
        }

        registerService(false);

        if (!set) return;

        acceptThread = new Thread() {
            public void run() {
                try {
                    // Port 0 asks the system for any free port. If this fails, the error is logged
                    // and serverSocket stays null, and the check below then returns early.
                    serverSocket = new ServerSocket(0);
                }
                catch (final Throwable ex) {
                    try {
                        AppUtils.logDebug("djwa2", ex.getMessage());
                    }
                    catch (Throwable ex2) { AppUtils.reportException("djwa", ex2); return; }
                }

                try {
                    if (serverSocket == null) { AppUtils.logError("djwa3", "ss_"); return; }
                    // Registration waits until the socket exists, because registerService reads
                    // its port.
                    registerService(true);

                    // The loop also ends when setHosting clears acceptThread or serverSocket, or
                    // when admitPeer returns false.
                    while (serverSocket != null && acceptThread != null) {
                        final Socket s;

                        try {
                            // Throws once setHosting closes the socket, which ends the loop.
                            s = serverSocket.accept();
                        }
                        catch (final Throwable ex) { break; }

                        if (!admitPeer(s, s.getInputStream(), s.getOutputStream())) break;
                    }

                    // If the loop ended without setHosting closing the socket, for example after
                    // admitPeer returned false, the socket is closed and hosting ends here.
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        }
                        catch (Throwable ex) { }

                        serverSocket = null;
                    }
                }
                catch (final Throwable ex) {
                    AppUtils.reportException("djwa", ex);
                }
            }
        };

        acceptThread.start();
    }

    @Override
    void setDiscovering(boolean set) {
        // Stopping first keeps only one discovery running. Stopping when none is running throws,
        // and that is ignored. setDiscovering(false) leaves the list as it is.
        try { nsdManager.stopServiceDiscovery(discoveryListener); } catch (Throwable ex) { }

        if (!set) return;

        // Clearing before restarting lets services that are still present be found again;
        // otherwise the duplicate check in onServiceFound would keep the old entries.
        discoveredServices.clear();
        boardView.setEntries(discoveredServices);

        try { nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener); } catch (Throwable ex) { }
    }
}
