package gam.kin.pka.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.cardgame.AppUtils;
import app.cardgame.R;
import app.game.widgets.InfoTile;
import app.game.widgets.Strings;

/**
 * Dialog screen with an icon, a caption and two buttons; reports whether the confirm button was pressed
 */
public final class IconButtonView extends BaseScreen {
	
	// icon
	private Bitmap icon = null;
	
	// buttons
	private InfoTile firstButton, secondButton;
	
	// result
	private boolean confirmed = false;
	
	/**
	 * Sets up the icon, the caption and the buttons
	 * @param gender '1' selects the first icon, anything else the second
	 * @param title the text next to the icon
	 */
	public IconButtonView(final char gender, final String title) {
		
		// The layout below divides the width into nine units. For example, a width of 900 gives a
		// unit of 100.
		super(5);
		
		// Any failure here is only logged, so the dialog can show up partly built. A null icon
		// then makes onDraw throw, and that is logged under "dI_D".
		try {
			
			// get icon
			this.icon = ( (gender == '1') ? AppUtils.photoMale : AppUtils.photoFemale );
			
			// get sizes
			final float viewWidth = this.getWidth();
			final float viewHeight = this.getHeight();
			final float unit = viewWidth / 9f;
			
			// create label
			AppUtils.createTextView(this, unit * 2.5f, unit / 2f, unit * 6f, unit * 3f, (title + "  " + Strings.get(56)), 4, true);
			
			// create buttons
			this.firstButton = AppUtils.createPanel(this, this, unit * 2.5f, viewHeight - unit / 2f - AppUtils.buttonSize, unit * 3f - (AppUtils.buttonSize / 12f), AppUtils.buttonSize, 57, R.drawable.but_1);
			// Each button is three units wide minus a twelfth of the slot, so the two leave a
			// small gap around the 5.5-unit line.
			this.secondButton = AppUtils.createPanel(this, this, (float) ( unit * 5.5d + (AppUtils.buttonSize / 12) ), viewHeight - unit / 2f - AppUtils.buttonSize, unit * 3f - (AppUtils.buttonSize / 12f), AppUtils.buttonSize, 50, R.drawable.but_2);
			
		}
		catch (final Throwable e) {
			AppUtils.logDebug("dI_", e.getMessage());
		}
		
	}
	
	// override the onclick
	@Override
	public void onButtonClick(final View src, final int id) {
		
		try {
			switch ( id ) {
				// Id 50 sets the result and then falls through into the close path shared with id
				// 57, which leaves the result false.
				case 50:
					this.confirmed = true;
				case 57: {
					// update both buttons and close the screen
					this.secondButton.setKind(1);
					this.firstButton.setKind(1);
					this.dismiss(false);
				}
			}
		}
		catch (final Throwable e) {
			AppUtils.logDebug("dC_B", e.getMessage());
		}
	}
	
	// override the end process
	@Override
	public void onClose() {
		
		try {
			// get base view and send it result
			if ( AppUtils.rootView.currentScreen != null ) {
				// The result is delivered only when currentScreen exists; otherwise it is dropped
				// without notice.
				AppUtils.rootView.currentScreen.onActivated(this.confirmed);
			}
		}
		catch (final Throwable e) {
			AppUtils.logDebug("dI_C", e.getMessage());
		}
		
	}
	
	// override onDraw
	@Override
	public void onDraw(final Canvas canvas) {
		
		try {
			
			// draw background
			super.onDraw(canvas);
			
			// get unit
			final float unit = this.getWidth() / 9f;
			
			// set icon draw rectangle and draw icon
			this.drawRect.set(( (int) unit / 2 ), ( (int) unit / 2 ), ( (int) ( unit * 2 ) ), ( (int) ( unit * 2 ) ));
			// The icon box runs from half a unit to two units. For example, a unit of 100 gives a
			// 150-pixel square at 50,50.
			canvas.drawBitmap(this.icon, null, this.drawRect, null);
			
		}
		catch (final Throwable e) {
			AppUtils.logDebug("dI_D", e.getMessage());
		}
		
	}
}
