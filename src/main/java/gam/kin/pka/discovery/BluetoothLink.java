package gam.kin.pka.discovery;

/**
 * The Bluetooth lobby (mode 1).
 */
public final class BluetoothLink extends GameScreen {

    public BluetoothLink() {
        super(1);
    }

    @Override
    public void setBusy(boolean set) {
    }

    @Override
    public void setIdle(boolean set) {
    }

    @Override
    void sendText(String message) {
    }

    public static void sendGameState() {
    }
}
