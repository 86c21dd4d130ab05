/*
 * A session for seat 1 that hands the context and kind to PeerConnection with seat 1, then sets up
 * seats from the names string.
 */
package gam.kin.pka.discovery;

import android.content.Context;

/**
 * The network game as seen from seat 1.
 */
final class BluetoothSession extends PeerConnection {

    BluetoothSession(Context context, int kind, String names) {
        super(context, kind, 1);
        setupSeats(names);
    }
}
