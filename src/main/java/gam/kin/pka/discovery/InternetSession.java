/*
 * A PeerConnection fixed at seat 2, whose seats are filled from names right after construction.
 */
package gam.kin.pka.discovery;

import android.content.Context;

/**
 * The network game as seen from seat 2.
 */
final class InternetSession extends PeerConnection {

    InternetSession(Context context, int kind, String names) {
        super(context, kind, 2);
        setupSeats(names);
    }
}
