/*
 * Opens over another screen, which is passed in. A tap in the gallery list arrives as onMessage,
 * which saves the photo and dismisses. dismiss calls onClose, which makes the screen behind
 * current and shows it again, but only if no other screen became current meanwhile. release also
 * releases the screen behind.
 */
package gam.kin.pka.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import app.cardgame.AppUtils;
import app.cardgame.R;
import app.game.widgets.ScrollPanel;
import app.game.widgets.Strings;

/**
 * The photo picker: the gallery's pictures in a list. A tap saves the picture, cut square and
 * scaled to photoSize, as files/foto.png, the photo the network games send. Closing it shows the
 * screen it was opened from again.
 */
public final class PhotoPicker extends BaseScreen {

	// the screen below, shown again on close
	private BaseScreen behind;

	public PhotoPicker(final BaseScreen behind) {
		super(1);
		this.behind = behind;
		try {
			final float unit = this.getWidth() / 9f;
			// The list spans the width between one-unit margins and the height down to the button
			// row.
			final ScrollPanel panel = AppUtils.createScrollPanel(this, this, unit, unit, unit * 7f, this.getHeight() - unit * 2f - AppUtils.buttonSize);
			panel.setImages(AppUtils.listGalleryImages(), AppUtils.photoSize);
			AppUtils.createPanel(this, this, unit * 2.5f, this.getHeight() - unit / 2f - AppUtils.buttonSize, unit * 4f, AppUtils.buttonSize, 24, R.drawable.but_1);
		} catch (final Throwable e) {
			AppUtils.logDebug("dP_", e.getMessage());
		}
	}

	// a picture was tapped
	@Override
	public void onMessage(final String path) {
		try {
			// Decoded near photoSize to limit memory; an unreadable file leaves the picker open.
			final Bitmap bitmap = AppUtils.decodeFileScaled(path, AppUtils.photoSize, AppUtils.photoSize);
			if (bitmap == null) {
				return;
			}
			// Takes the centred square: a 300 x 200 picture gives side 200 cut from x 50, y 0,
			// then scaled to photoSize.
			final int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
			final Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
			final Bitmap photo = Bitmap.createScaledBitmap(square, AppUtils.photoSize, AppUtils.photoSize, true);
			final FileOutputStream out = new FileOutputStream(new File(this.getContext().getFilesDir(), "foto.png"));
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// Reached only when the file was written, so any exception keeps the picker open.
			this.dismiss(false);
		} catch (final Throwable e) {
			AppUtils.reportException("dP_M", e);
		}
	}

	// the close button
	@Override
	public void onButtonClick(final View src, final int id) {
		this.dismiss(false);
	}

	@Override
	public void onClose() {
		try {
			// dismiss has already removed this picker from currentScreen, so null here means no
			// other screen has taken over.
			if (this.behind != null && AppUtils.rootView.currentScreen == null) {
				AppUtils.rootView.currentScreen = this.behind;
				this.behind.show(true);
				this.behind.refresh();
			}
		} catch (final Throwable e) {
			AppUtils.logDebug("dP_C", e.getMessage());
		}
	}

	// the app stops: the screen below goes too
	@Override
	public void release() {
		final BaseScreen below = this.behind;
		// Cleared before super.release, whose dismiss calls onClose, so the screen being released
		// is not shown again.
		this.behind = null;
		super.release();
		if (below != null) {
			below.release();
		}
	}

	@Override
	public void onDraw(final Canvas canvas) {
		try {
			super.onDraw(canvas);
			this.paint.setColor(0xffffe0b0);
			this.paint.setTextSize(AppUtils.baseTextSize);
			// The title starts one unit in and sits half a unit from the top, moved down by half
			// the text size.
			canvas.drawText(Strings.get(85), this.getWidth() / 9f, this.getWidth() / 18f + AppUtils.baseTextSize / 2f, this.paint);
		} catch (final Throwable e) {
			AppUtils.logDebug("dP_D", e.getMessage());
		}
	}
}
