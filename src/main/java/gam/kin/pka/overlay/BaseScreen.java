/*
 * Gives the overlay screens a shared size, panel drawing and life cycle. The constructor sizes and
 * places the view over the root, show and dismiss add and remove it on the main thread, and
 * subclasses override the empty hooks (onButtonClick, onClose, onMessage, stopAll) to react. Taps
 * from AppUtils' item listener arrive through onItemClick and go on to onButtonClick. setActive
 * and release both end in stopAll, so a subclass stops its threads there.
 */
package gam.kin.pka.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.cardgame.AppUtils;

/**
 * Base of the overlay screens. Kind 1 (settings) and 2 (lobbies) take the screen less a margin;
 * kind 3 (counters), 4 (promo) and 5 (question) are centred popups. The size is set and laid out
 * in the constructor, so getWidth() and getHeight() hold in subclasses' constructors.
 */
public class BaseScreen extends RelativeLayout implements AppUtils.ItemClickListener {

	// scratch rectangles for drawing
	protected final Rect drawRect = new Rect();
	protected final Rect rect = new Rect();

	// paint for the panel and the subclasses' text
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Starts true; only a change from true to false calls stopAll, so deactivating twice stops
	 * once.
	 */
	private boolean active = true;

	public BaseScreen(final int kind) {
		super(AppUtils.rootView.getContext());
		try {
			setWillNotDraw(false);
			final int w = AppUtils.screenWidth, h = AppUtils.screenHeight;
			// margin is a thirtieth of the shorter side. On 1080 x 1920 it is 36, giving a 1008 x
			// 1848 screen; a popup is 972 wide (1080 * 0.9) and 602 high (972 * 0.62), and kind 4
			// is a 972 square.
			final int margin = Math.min(w, h) / 30;
			int width = w - 2 * margin, height = h - 2 * margin;
			if (kind >= 3) {
				width = (int) (Math.min(w, h) * 0.9f);
				height = (kind == 4) ? width : (int) (width * 0.62f);
			}
			setX((w - width) / 2f);
			setY((h - height) / 2f);
			setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			layout(0, 0, width, height);
			// touches end here, so the table below does not get them
			setClickable(true);
		} catch (final Throwable e) {
			AppUtils.logDebug("dB_", e.getMessage());
		}
	}

	// draws a dark panel with the frame
	@Override
	protected void onDraw(final Canvas canvas) {
		try {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff202830);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			AppUtils.drawFrame(0, 0, getWidth(), getHeight(), canvas, rect);
		} catch (final Throwable e) {
			AppUtils.logDebug("dB_D", e.getMessage());
		}
	}

	@Override
	public void onItemClick(final View view, final int position) {
		onButtonClick(view, position);
	}

	public void onButtonClick(final View src, final int id) {
	}

	public void onClose() {
	}

	public void onMessage(final String text) {
	}

	protected void onActivated(final boolean state) {
	}

	public void stopAll() {
	}

	/**
	 * Adds this screen to the root view and brings it to the front; false hides it.
	 */
	public void show(final boolean visible) {
		// Posted to the main looper, so it may be called from any thread; the view is added only
		// while it has no parent.
		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					if (!visible) {
						setVisibility(View.GONE);
						return;
					}
					if (getParent() == null && AppUtils.rootView != null) {
						AppUtils.rootView.addView(BaseScreen.this);
					}
					setVisibility(View.VISIBLE);
					bringToFront();
				} catch (final Throwable e) {
					AppUtils.logDebug("dB_S", e.getMessage());
				}
			}
		});
	}

	/**
	 * Removes this screen, clears the root's field that holds it and calls onClose. With stop
	 * true its threads are stopped first.
	 */
	public void dismiss(final boolean stop) {
		try {
			if (stop) {
				stopAll();
			}
			// The root's fields are cleared at once, before the posted removal runs, so another
			// screen can take their place right away.
			if (AppUtils.rootView != null) {
				if (AppUtils.rootView.popupScreen == this) {
					AppUtils.rootView.popupScreen = null;
				}
				if (AppUtils.rootView.currentScreen == this) {
					AppUtils.rootView.currentScreen = null;
				}
				if (AppUtils.rootView.joinQuestion == this) AppUtils.rootView.joinQuestion = null;
			}
			new Handler(getContext().getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						if (getParent() != null) {
							((ViewGroup) getParent()).removeView(BaseScreen.this);
						}
					} catch (final Throwable e) {
						AppUtils.logDebug("dB_R", e.getMessage());
					}
				}
			});
			// onClose runs after currentScreen was cleared but before the view is removed, which
			// is what PhotoPicker's onClose checks for.
			onClose();
		} catch (final Throwable e) {
			AppUtils.logDebug("dB_C", e.getMessage());
		}
	}

	public void refresh() {
		postInvalidate();
	}

	/**
	 * An inactive screen has stopped its work; the root is about to replace it.
	 */
	public void setActive(final boolean state) {
		if (active && !state) {
			stopAll();
		}
		active = state;
	}

	public void release() {
		// dismiss is passed false, so stopAll runs only this once.
		stopAll();
		dismiss(false);
	}
}
