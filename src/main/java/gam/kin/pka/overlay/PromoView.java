package gam.kin.pka.overlay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import app.cardgame.AppUtils;
import app.cardgame.R;
import app.game.widgets.InfoTile;
import app.game.widgets.Strings;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Creates a promo view.
 */
public final class PromoView extends BaseScreen {
	
	// ad view
	private AdView adView = null;
	
	// images
	private Bitmap icon = null;
	private Bitmap image = null;
	
	// link button
	private InfoTile linkButton = null;
	
	// dimensions
	private float viewWidth = 0f, viewHeight = 0f, unit = 0f, padding = 0f;
	
	// mode 0=promo with description, 1=promo with image, 2=promo with downloaded icon, 3=ad
	private int mode = 0;
	
	// url for promo
	private String url = "";
	
	/**
	 * Creates the promo view
	 * @param mode 0=promo with description, 1=promo with image, 2=promo with downloaded icon, 3=ad
	 */
	public PromoView(final int mode) {
		
		// initialize
		super(4);
		
		try {
			
			// get sizes
			this.viewWidth = this.getWidth();
			this.viewHeight = this.getHeight();
			this.unit = this.viewWidth / 9f;
			// Eight dp is truncated to whole pixels. For example, density 2.625 gives 21, not 21.0
			// exact pixels from rounding.
			this.padding = (int) ( 8f * AppUtils.density );
			
			// set mode
			this.mode = mode;
			// Only mode 2 builds its own label, buttons and download here. The other modes return
			// with just the sizes set, and the other constructors add their components afterwards.
			if ( this.mode != 2 ) {
				return;
			}
			
			// create label
			AppUtils.createTextView(this, this.unit * 3f, this.unit, this.unit * 5f, this.unit * 2f, Strings.get(39), 0, true);
			
			// create tiles
			AppUtils.createPanel(this, this, this.unit * 3f, this.viewHeight - this.unit - AppUtils.buttonSize, (float) ( this.unit * 2.5d - (AppUtils.buttonSize / 10) ), AppUtils.buttonSize, 24, R.drawable.but_1);
			this.linkButton = AppUtils.createPanel(this, this, (float) ( this.unit * 5.5d + (AppUtils.buttonSize / 10) ), this.viewHeight - this.unit - AppUtils.buttonSize, (float) ( this.unit * 2.5d - (AppUtils.buttonSize / 10) ), AppUtils.buttonSize, ( (this.url.length() > 0) ? 21 : 1 ), R.drawable.but_2);
			
			// download promo icon in background thread
			final Thread downloadThread = new Thread() {
				
				@Override
				public void run() {
					// initialize
					final String FILE_NAME = ( ( AppUtils.getBuildVariant() == 1 ) ? "ico_ch_king.png" : "ico_pi_king.png" );
					final URL iconUrl;
					URLConnection connection = null;
					InputStream is = null;
					try {
						// get request url and set input
						iconUrl = new URL(( "https://" + AppUtils.backupHost + "/adv/" + FILE_NAME ));
						connection = iconUrl.openConnection();
						connection.setDoInput(true);
						// get data, decode image and try to redraw
						is = connection.getInputStream();
						// This runs on the worker thread, and onDraw reads the field on the UI
						// thread. A stream that cannot be decoded gives null, and onDraw then
						// simply skips the icon.
						PromoView.this.icon = BitmapFactory.decodeStream(is);
						// perform on UIthread
						new Handler(AppUtils.rootView.getContext().getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								try {
									PromoView.this.invalidate();
								}
								catch (final Throwable e) {
									AppUtils.logDebug("dM_3", e.getMessage());
								}
							}
						});
					}
					catch (final Throwable e) {
						AppUtils.logDebug("dM_2", e.getMessage());
					}
					finally {
						// close connection
						if ( is != null ) {
							try {
								is.close();
							}
							catch (final Throwable e) {
								// Do Nothing
							}
						}
					}
				}
			};
			// The thread is neither kept nor joined. The view opens without the icon and redraws
			// when the download ends.
			downloadThread.start();
			
		}
		catch (final Throwable e) {
			AppUtils.logDebug("dm_", e.getMessage());
		}
		
	}
	
	/**
	 * Creates the promo view
	 * @param mode 0=promo with description, 1=promo with image, 2=promo with downloaded icon, 3=ad
	 * @param bitmap image
	 * @param text description
	 * @param link url
	 */
	public PromoView(final int mode, final Bitmap bitmap, final String text, final String link) {
		
		// initialize
		this(mode);
		
		try {
			
			// set url and add components
			this.url = link;
			// Modes 2 and 3 add no components here, because theirs come from the other
			// constructors; mode 2 only relabels its link button, built before the url was set.
			switch ( this.mode ) {
				case 0:
					// store icon bitmap
					this.icon = bitmap;
					final TextView descriptionView = new TextView(this.getContext());
					// set up layout
					descriptionView.setLayoutParams(new FrameLayout.LayoutParams(( (int) ( this.unit * 5.5d ) ), FrameLayout.LayoutParams.WRAP_CONTENT));
					// set up text view
					descriptionView.setText(text);
					descriptionView.setTextColor(0xffffe0b0);
					descriptionView.setTypeface(Typeface.DEFAULT);
					// setTextSize with COMPLEX_UNIT_DIP multiplies by density again, so the pixel
					// size is divided by density first.
					descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ( AppUtils.baseTextSize / AppUtils.density ));
					// add scroll view
					AppUtils.createScrollView(this, this.unit * 3f, this.unit, this.unit * 5.5f, (float) ( this.viewHeight - ( this.unit * 1.5d ) - AppUtils.buttonSize )).addView(descriptionView);
					// layout buttons
					AppUtils.createPanel(this, this, this.unit, this.viewHeight - this.unit / 2f - AppUtils.buttonSize, this.unit * 3.6f, AppUtils.buttonSize, 24, R.drawable.but_1);
					this.linkButton = AppUtils.createPanel(this, this, this.unit * 4.9f, this.viewHeight - this.unit / 2f - AppUtils.buttonSize, this.unit * 3.6f, AppUtils.buttonSize, ( (this.url.length() > 0) ? 21 : 1 ), R.drawable.but_2);
					break;
				case 1:
					// store bitmap
					this.image = bitmap;
					// create textview with title
					final TextView titleView = AppUtils.createTextView(this, this.unit / 3f, this.viewHeight - ( this.unit / 2f ) - AppUtils.buttonSize - ( this.padding / 2f ), (float) ( this.viewHeight - ( this.unit * 1.5d ) - AppUtils.buttonSize - ( this.padding / 2f ) ), this.unit, text, 1, true);
					// Two thirds of a unit in pixels, converted to dip. For example, a unit of 120
					// at density 2 gives 40 dip.
					titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ( ( this.unit / 3f ) * 2f / AppUtils.density ));
					titleView.setPivotX(0f);
					titleView.setPivotY(0f);
					// With the pivot at the top-left, a 270-degree turn makes the text read from
					// bottom to top, starting at the y set near the buttons.
					titleView.setRotation(270f);
					// layout buttons
					AppUtils.createPanel(this, this, this.unit * 1.5f, this.viewHeight - this.unit / 2f - AppUtils.buttonSize, this.unit * 3.4f, AppUtils.buttonSize, 24, R.drawable.but_1);
					this.linkButton = AppUtils.createPanel(this, this, this.unit * 5.1f, this.viewHeight - this.unit / 2f - AppUtils.buttonSize, this.unit * 3.4f, AppUtils.buttonSize, ( (this.url.length() > 0) ? 21 : 1 ), R.drawable.but_2);
					break;
				case 2:
					this.linkButton.setKind(( (this.url.length() > 0) ? 21 : 1 ));
					break;
				default:
			}
			
		}
		catch (final Throwable e) {
			AppUtils.logDebug("dm_mi", e.getMessage());
		}
		
	}
	
	/**
	 * Sets up the view containing an ad
	 * @param adView the ad view to show
	 */
	public PromoView(final AdView adView) {
		
		// initialize
		this(3);
		
		try {
			
			// store ad view
			this.adView = adView;
			
			// center and add view
			adView.setX(( this.getWidth() - ( 300 * AppUtils.density ) ) / 2f);
			adView.setY(( this.getHeight() - ( 250 * AppUtils.density ) ) / 2f);
			this.addView(adView);
			
		}
		catch (final Throwable e) {
			AppUtils.logDebug("dm_Am", e.getMessage());
		}
		
	}
	
	// initiate view opening
	private void openLink() {
		try {
			switch ( this.mode ) {
				case 0:
				case 1:
				case 2: {
					// return if there is no url set or scheme is missing
					if ( this.url.length() == 0 || this.url.indexOf("://") <= 0 ) {
						return;
					}
					// try to open, fall back to the store page
					try {
						// When no activity can handle the link, startActivity throws and the store
						// fallback below is tried. A failure of both is only logged.
						this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.url)));
						// log the navigation success
						AppUtils.sendLog("link", "dm_ob_1", this.url.substring(this.url.indexOf("://") + 3));
					}
					catch (final Throwable e) {
						try {
							this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(( "http://play.google.com/store/apps/" + this.url.substring(9) ))));
							// log the navigation success
							AppUtils.sendLog("link", "dm_ob_2", this.url.substring(this.url.indexOf("://") + 3));
						}
						catch (final Throwable e2) {
							AppUtils.logDebug("dm_dc2", e2.getMessage());
						}
					}
				}
			}
		}
		catch (final Throwable e) {
			AppUtils.logEvent("dm_dc", e.getMessage());
		}
	}
	
	// on button clicks
	@Override
	public void onButtonClick(final View src, final int id) {
		
		try {
			// The link button is matched by reference. Any other button closes popupScreen.
			if ( this.linkButton == src ) {
				this.openLink();
			}
			else if ( AppUtils.rootView != null && AppUtils.rootView.popupScreen != null ) {
				AppUtils.rootView.popupScreen.dismiss(false);
			}
		}
		catch (final Throwable e) {
			AppUtils.logEvent("dm_b", e.getMessage());
		}
	}
	
	// release ad resources if used
	@Override
	public void onClose() {
		
		try {
			// Only ad mode owns an AdView, and it is destroyed when the screen closes.
			if ( this.mode == 3 && this.adView != null ) {
				this.adView.destroy();
			}
		}
		catch (final Throwable e) {
			AppUtils.logEvent("dm_oc", e.getMessage());
		}
		
	}
	
	// draw
	@Override
	public void onDraw(final Canvas canvas) {
		
		try {
			
			// draw background
			super.onDraw(canvas);
			
			// draw bitmap images
			switch ( this.mode ) {
				// promo cases
				case 0:
				case 1:
				case 2:
					// draw icon
					if ( this.icon != null ) {
						this.drawRect.set(( (int) this.unit ), ( (int) this.unit ), ( (int) ( this.unit * 2.5 ) ), ( (int) ( this.unit * 2.5 ) ));
						canvas.drawBitmap(this.icon, null, this.drawRect, null);
					}
					// draw image
					if ( this.image != null ) {
						// The image box sits one padding inside the frame drawn next.
						this.drawRect.set(( (int) ( this.unit * 1.5 + this.padding ) ), ( (int) ( this.unit + this.padding ) ), ( (int) ( this.viewWidth - ( this.unit / 2f ) - ( this.padding ) ) ), ( (int) ( this.viewHeight - ( this.unit / 2f ) - AppUtils.buttonSize - ( this.padding / 2f ) - ( this.padding ) ) ));
						canvas.drawBitmap(this.image, null, AppUtils.fitCentered(this.drawRect, this.image.getWidth(), this.image.getHeight()), null);
						// draw border
						AppUtils.drawFrame(this.unit * 1.5f, this.unit, this.viewWidth - this.unit / 2f, this.viewHeight - this.unit / 2f - AppUtils.buttonSize - ( this.padding / 2f ), canvas, this.drawRect);
					}
					break;
				case 3:
					// draw border only if wider than 320dp
					if ( this.viewWidth <= 320 * AppUtils.density ) {
						return;
					}
					AppUtils.drawFrame(this.unit / 2f, this.unit / 2f, this.viewWidth - ( this.unit / 2f ), this.viewHeight - ( this.unit / 2f ), canvas, this.drawRect);
				// Case 3 falls into the empty default.
				default:
			}
			
		}
		catch (final Throwable e) {
			AppUtils.logEvent("dm_d", e.getMessage());
		}
		
	}
}
