/*
 * Tile that draws a background image, an optional icon and one line of text, and on release
 * reports its kind to the anchor view. The kind picks both the text, taken from Strings, and the
 * icon. setKind and setLabel post their changes to the main looper and redraw, so other threads
 * may call them.
 */
package app.game.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import app.cardgame.AppUtils;
import app.cardgame.R;

public final class InfoTile extends AnchoredView {
	private int kind = 0;
	private String label = "";
	private Bitmap image = null;
	private final Rect iconBounds = new Rect();
	private Paint paint = null;

	public InfoTile(Context context, View parent, float x, float y, float tileWidth, float tileHeight, int kind, int imageId) {
		super(context, parent, x, y, tileWidth, tileHeight);

		try {
			// The background is scaled to the tile's size.
			image = AppUtils.decodeResourceScaled(getContext().getResources(), imageId, (int)tileWidth, (int)tileHeight);
			bounds.set(0, 0, (int)tileWidth, (int)tileHeight);
			// The icon area is a square inset buttonSize/6 from the top-left corner, sized to the
			// tile height. With buttonSize 60 and tileHeight 90 it is (10, 10, 80, 80).
			iconBounds.set((AppUtils.buttonSize/6), (AppUtils.buttonSize/6), (int)(tileHeight - (AppUtils.buttonSize/6)), (int)(tileHeight - (AppUtils.buttonSize/6)));
			this.kind = kind;
		} catch (Throwable e) {
			AppUtils.logDebug("tB_", e.getMessage());
		}
	}

	public int getKind() {
		return kind;
	}
	public void setKind(final int kind) {
		new Handler(getContext().getMainLooper()).post(
		new Runnable() {
			@Override public void run() {
				try {
					InfoTile.this.kind = kind; invalidate();
				} catch (Throwable e) {
					AppUtils.reportException("tB_SR", e);
				}
			}
		});
	}

	public void setLabel(final String label) {
		new Handler(getContext().getMainLooper()).post(
				new Runnable() {
					@Override public void run() {
						try {
							InfoTile.this.label = label; invalidate();
						} catch (Throwable e) {
							AppUtils.reportException("tB_SS", e);
						}
					}
				});
	}

	// events

	@Override
	public void onDraw(Canvas canvas) {
		try {
			// The paint is created on the first draw and reused after that.
			if (paint == null) {
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.FILL);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setTextSize(AppUtils.baseTextSize);
				paint.setColor(0xffffe0b0);
			}

			if (image != null)
				canvas.drawBitmap(image, null, bounds, null);

			// Text from the Strings table for the kind wins. The label is used only when that text
			// is empty.
			String text = Strings.get(kind);
			if (text.length() == 0)
				text = label;

			// With no text at all, only the background is drawn, and no icon.
			if (text.length() == 0)
				return;

			float left = AppUtils.buttonSize/5;

			int iconId = 0;

			// Only kinds 11 to 14 select an icon. Other kinds keep iconId 0.
			switch (kind) {
				case 14: iconId = R.drawable.ico_wifi; break;
				case 13: iconId = R.drawable.ico_inet; break;
				case 12: iconId = R.drawable.ico_btoo; break;
				case 11: iconId = R.drawable.ico_andr; break;
			}

			Resources resources = getContext().getResources();
			if (resources != null) {
				// The icon is decoded on every draw.
				Bitmap icon = AppUtils.decodeResourceScaled(resources, iconId, iconBounds.height(), iconBounds.height());

				if (icon != null) {
					canvas.drawBitmap(icon, null, iconBounds, null);
					// Once an icon is drawn, the text starts one tile height from the left, past
					// the square icon area.
					left = getHeight();
				}
			}

			// The baseline sits buttonSize/5 below the top plus one text size, so the text's top
			// lines up with the top inset.
			canvas.drawText(text, left, AppUtils.buttonSize/5.0F + AppUtils.baseTextSize, paint);

		} catch (Throwable e) {
			AppUtils.logDebug("tB_D", e.getMessage());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					return true;

				case MotionEvent.ACTION_UP:
					if (anchor != null)
						((AppUtils.ItemClickListener) anchor).onItemClick(this, kind);
					return true;
			}
		} catch (Throwable e) {
			AppUtils.logDebug("tB_T", e.getMessage());
		}
		// Other actions, and any touch whose handling threw, reach performClick and return false.
		performClick();
		return false;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}
}
