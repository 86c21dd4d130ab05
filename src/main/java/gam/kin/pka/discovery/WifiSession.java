/*
 * A PeerConnection fixed at seat 3; its seats are filled from names once constructed.
 */
package gam.kin.pka.discovery;

import android.content.Context;

/**
 * The network game as seen from seat 3.
 */
final class WifiSession extends PeerConnection {

    WifiSession(Context context, int kind, String names) {
        super(context, kind, 3);
        setupSeats(names);
    }
}
