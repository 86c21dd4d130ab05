package app.cardgame;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import app.game.widgets.ImageLabelRow;
import gam.kin.pka.discovery.BluetoothLink;
import gam.kin.pka.discovery.InternetLobby;
import gam.kin.pka.discovery.NsdGameDiscovery;
import gam.kin.pka.game.LobbyScreen;
import gam.kin.pka.overlay.BaseScreen;
import gam.kin.pka.overlay.IconButtonView;
import gam.kin.pka.overlay.SettingsView;

/**
 * The table and the root view. Subclasses (LobbyScreen against the computer, PeerConnection for
 * network games) override the try and on steps to move the cards and go on.
 */
public class GameBase extends RelativeLayout {

    public boolean busy = false, ready = true, animated = false, playing = false, locked = false;
    public boolean loading = true, exiting = false, active = false;

    // seat rows: name and photo of seats 1..4
    public ImageLabelRow photoP, photoQ, photoR, photoS;

    // the open overlay screen and the popup slot
    public BaseScreen currentScreen = null;
    public BaseScreen frameLeft = null;

    // the join question while it is open
    public IconButtonView pendingAction = null;

    protected final int kind;

    public GameBase(Context context, int kind, int seat) {
        super(context);
        this.kind = kind;
        try {
            setBackgroundColor(0xff0b3a1a);
            AppUtils.setPageSlotE(seat);
        } catch (Throwable e) {
            AppUtils.reportException("b_", e);
        }
    }

    public void load(String reason) {
        loading = false;
    }

    protected boolean tryMove(int slot, Card card) {
        return true;
    }

    protected boolean tryAnswer(int slot, Card card) {
        return true;
    }

    protected boolean tryPlaceAt(int slot, Card card, int idx) {
        return true;
    }

    protected boolean tryPlace(int slot, Card card) {
        return true;
    }

    protected int tryPeer(int slot, Card card) {
        return -1;
    }

    protected void onTake(int slot) {
    }

    protected void onMoveNext() {
    }

    protected void onAddNext() {
    }

    protected void onAddNextLayout() {
    }

    protected void layoutSecond() {
    }

    protected void endGroup(int slot) {
    }

    protected void endRound(int slot) {
    }

    protected boolean placeCardAt(int slot, Card card, int idx) {
        return true;
    }

    protected void clearViews() {
    }

    protected void stopThreads() {
    }

    protected boolean startPlay() {
        return false;
    }

    public void shutdown() {
        stopThreads();
    }

    public void openOptions() {
    }

    public boolean handleBack() {
        return false;
    }

    public boolean isBlocked() {
        return currentScreen != null || frameLeft != null;
    }

    public void applyButtonState(int state) {
    }

    public void goBack(boolean stop) {
    }

    public void runCommand(char flag, String name) {
    }

    public void onSecondButton() {
    }

    public void onUpgrade() {
    }

    public void startChat(boolean voice) {
    }

    protected void setupSeats(String names) {
        String[] seats = names.split("_", -1);
        for (int i = 1; i <= 4; i++) {
            AppUtils.setupSlot(this, i, i <= seats.length ? seats[i - 1] : "");
        }
    }
}
