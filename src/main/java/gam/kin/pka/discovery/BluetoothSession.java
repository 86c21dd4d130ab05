package gam.kin.pka.discovery;

import android.content.Context;
import android.graphics.Bitmap;

import app.cardgame.AppUtils;
import app.cardgame.GameBase;
import app.game.widgets.ImageLabelRow;

import java.io.File;

/**
 * The network game as seen from seat 1.
 */
final class BluetoothSession extends PeerConnection {

    BluetoothSession(Context context, int kind, String names) {
        super(context, kind, 1);
        setupSeats(names);
        showSeatPhotos(this);
    }

    /**
     * The own photo in the own row, and the female placeholder in the rows of the other seats
     * whose flag is '0', until their photos arrive. The rotations are those of showPhoto.
     */
    static void showSeatPhotos(GameBase game) {
        try {
            ImageLabelRow[] rows = {null, game.photoP, game.photoQ, game.photoR, game.photoS};
            File file = new File(game.getContext().getFilesDir(), "foto.png");
            Bitmap own = file.exists() ? AppUtils.decodeFileScaled(file.getAbsolutePath(), AppUtils.photoSize, AppUtils.photoSize) : null;

            for (int s = 1; s <= 4; s++) {
                if (rows[s] == null || !AppUtils.getGroup(s).expanded) continue;

                float rotation = new float[] {0F, 270F, 0F, 90F}[(s - AppUtils.getPageSlotE() + 4) % 4];
                if (s == AppUtils.getPageSlotE() && own != null) {
                    rows[s].setIconImage(own, rotation);
                } else if (!AppUtils.getGroup(s).ready) {
                    rows[s].setIconImage(AppUtils.photoFemale, rotation);
                }
            }
        } catch (Throwable e) {
            AppUtils.reportException("goss", e);
        }
    }
}
