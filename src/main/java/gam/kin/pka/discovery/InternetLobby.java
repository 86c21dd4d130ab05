package gam.kin.pka.discovery;

/**
 * The internet lobby (mode 2): one link to the game server at AppUtils.primaryHost.
 */
public final class InternetLobby extends GameScreen {

    public InternetLobby() {
        super(2);
    }

    @Override
    void sendText(String message) {
    }
}
