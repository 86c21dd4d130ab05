/*
 * A kind 3 popup that draws one number in its centre over the base panel and closes on its single
 * button.
 */
package gam.kin.pka.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import app.cardgame.AppUtils;
import app.cardgame.R;

/**
 * Popup that shows the counter figure the statistics server sent, with a close button.
 */
public final class CounterPopup extends BaseScreen {

	// the figure to show
	private final int count;

	public CounterPopup(final int count) {
		super(3);
		this.count = count;
		try {
			// unit is a ninth of the width; the button is four units wide from 2.5 units, so it is
			// centred ((9 - 4) / 2 = 2.5), and it sits half a unit above the bottom edge.
			final float unit = this.getWidth() / 9f;
			AppUtils.createPanel(this, this, unit * 2.5f, this.getHeight() - unit / 2f - AppUtils.buttonSize, unit * 4f, AppUtils.buttonSize, 24, R.drawable.but_1);
		} catch (final Throwable e) {
			AppUtils.logDebug("dN_", e.getMessage());
		}
	}

	// any button closes the popup
	@Override
	public void onButtonClick(final View src, final int id) {
		this.dismiss(false);
	}

	@Override
	public void onDraw(final Canvas canvas) {
		try {
			super.onDraw(canvas);
			this.paint.setTypeface(Typeface.DEFAULT_BOLD);
			this.paint.setTextAlign(Paint.Align.CENTER);
			this.paint.setTextSize(AppUtils.baseTextSize * 3f);
			this.paint.setColor(0xffffe0b0);
			// The number's baseline is at half height.
			canvas.drawText(String.valueOf(this.count), this.getWidth() / 2f, this.getHeight() / 2f, this.paint);
			// The shared paint keeps its settings between draws, so the alignment is set back to
			// LEFT.
			this.paint.setTextAlign(Paint.Align.LEFT);
		} catch (final Throwable e) {
			AppUtils.logDebug("dN_D", e.getMessage());
		}
	}
}
