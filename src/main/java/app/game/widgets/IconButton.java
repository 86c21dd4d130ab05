/*
 * Square toolbar button that draws one scaled icon and, on release, opens the options or starts a
 * chat, depending on that icon. If both storage and audio-recording permissions are granted, the
 * chat icon becomes the audio-chat icon, which changes both its look and what a release does.
 */
package app.game.widgets;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import app.cardgame.AppUtils;
import app.cardgame.R;

public final class IconButton extends AnchoredView {

	private int iconId = 0;
	private Bitmap icon = null;

	public IconButton(Context context, int icon) {
		super(context, null, 0, 0, 0, 0);

		try {
			iconId = icon;

			if ( iconId == R.drawable.but_chat && (ContextCompat.checkSelfPermission(AppUtils.rootView.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(AppUtils.rootView.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) )
				iconId = R.drawable.but_audi;

			// The icon is scaled to a square of AppUtils.buttonSize on each side.
			this.icon = AppUtils.decodeResourceScaled(getContext().getResources(), iconId, AppUtils.buttonSize, AppUtils.buttonSize);

			// Bounds are fixed to the second button-sized square along the top edge, from
			// buttonSize to 2 * buttonSize, whatever was passed to the super constructor.
			bounds.set(AppUtils.buttonSize, 0, AppUtils.buttonSize * 2, AppUtils.buttonSize);
		} catch (Throwable e) {
			AppUtils.logDebug("tBo_", e.getMessage());
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		try {
			if (icon != null)
				canvas.drawBitmap(icon, null, bounds, null);
		} catch (Throwable e) {
			AppUtils.logDebug("tBo_D", e.getMessage());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		try {
			switch( event.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					// Returning true for the press is what lets this view receive the matching
					// release.
					return true;

				case MotionEvent.ACTION_UP:
					performClick();
					// While the root view is missing or blocked, a release is consumed but does
					// nothing.
					if( AppUtils.rootView == null || AppUtils.rootView.isBlocked() )
						break;

					// The options button works even when linkType is 0. Both chat buttons then
					// only show toast 68.
					if( iconId == R.drawable.but_opts ) {
						AppUtils.rootView.openOptions();
					} else if( AppUtils.linkType == 0 ) {
						AppUtils.showToast(68, 1);
					} else if( iconId == R.drawable.but_chat ) {
						AppUtils.rootView.startChat(false);
					} else if( iconId == R.drawable.but_audi ) {
						AppUtils.rootView.startChat(true);
					}
					break;
				default:
					// All other actions go unhandled, so the parent may process them.
					return false;
			}
			return true;
		} catch (Throwable e) {
			AppUtils.logDebug("tBo_T", e.getMessage());
		}
		return false;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}
}
