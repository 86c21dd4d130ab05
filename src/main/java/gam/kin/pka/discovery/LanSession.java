/*
 * A PeerConnection fixed at seat 4; its seats are filled from names once constructed.
 */
package gam.kin.pka.discovery;

import android.content.Context;

/**
 * The network game as seen from seat 4.
 */
final class LanSession extends PeerConnection {

    LanSession(Context context, int kind, String names) {
        super(context, kind, 4);
        setupSeats(names);
    }
}
