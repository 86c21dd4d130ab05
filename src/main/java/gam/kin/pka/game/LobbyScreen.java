package gam.kin.pka.game;

import app.cardgame.GameBase;
import app.cardgame.MainActivity;

/**
 * The game against the computer: the person at seat 1 and layoutModeY - 1 computer seats.
 */
public final class LobbyScreen extends GameBase {

    public LobbyScreen(MainActivity activity) {
        super(activity, 0, 1);
    }
}
