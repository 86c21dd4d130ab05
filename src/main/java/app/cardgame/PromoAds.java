/*
 * Decides on a background thread what to show the player after asking the backup host what gallery
 * mode applies. The answer can open a counter popup, a server-described promo popup, or start an
 * ad load. Each path builds its popup on the main looper and stores it in
 * AppUtils.rootView.popupScreen, which showMessage also reads to avoid stacking popups. The two ad
 * paths, an interstitial and a medium-rectangle banner, share the static adFailCount. loadAdUnits
 * resets it, so each round of ad loading gets exactly one retry.
 */
package app.cardgame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import app.game.widgets.Strings;
import app.game.widgets.VoicePlayer;
import gam.kin.pka.overlay.CounterPopup;
import gam.kin.pka.overlay.PromoView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/*
	Class PromoAds implements initialization of advertisements
 */

final class PromoAds {

	// fetch gallery mode from server in parallel thread

	static void fetchGalleryStatus() { new Thread() {
		// Runs off the main thread because it does blocking network I/O. Every failure is logged
		// and swallowed, so the caller never sees an exception.
		@Override
		public void run() {
			try	{
				// With no network, nothing is shown at all: no popup and no ads.
				if( !AppUtils.isNetworkAvailable() )
					return;
	
				// The root view's context is cast to an Activity because the package manager and
				// the main looper are taken from it.
				Activity rootActivity = (Activity)AppUtils.rootView.getContext();
	
				int galleryMode = 0;
				// Lines are appended without separators, so a multi-line answer is matched as one
				// string.
				StringBuilder galleryResult = new StringBuilder();
	
				try	{
					// The query sends the user id with its URL-encoded suffix, the app's version
					// code and the first language string of the current language.
					URL galleryUrl = new URL("https://" + AppUtils.backupHost + "/durak/gallery.aspx?us=" + AppUtils.userId + URLEncoder.encode(AppUtils.userSuffix, "utf-8") + "&bd=" + rootActivity.getPackageManager().getPackageInfo(rootActivity.getPackageName(), 0).versionCode + "&os=and_&la=" + Strings.table[Strings.language][0]);
					URLConnection connection = galleryUrl.openConnection();
					connection.setDoInput(true);
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
						String line = null;
						while ((line = reader.readLine()) != null)
							galleryResult.append(line);
					}
				} catch(Throwable e) {
					// A failed request is only logged. galleryResult then stays empty or partial,
					// and the checks below act on whatever was read.
					AppUtils.logEvent("r_G4", e.getMessage());
				}
	
				String galleryAnswer = galleryResult.toString();
	
				// An empty answer ends the run with no popup and no ad load.
				if( galleryAnswer.length() == 0 )
					return;

				if (AppUtils.isPostSovietCountry() && galleryAnswer.startsWith("count")) {
					try {
						// substring(5) drops the five letters of "count", so "count250" gives 250.
						// A non-numeric tail leaves galleryMode at 0.
						galleryMode = Integer.parseInt(galleryAnswer.substring(5));
					} catch (Throwable e) {
						AppUtils.logEvent("r_G3", e.getMessage());
					}
					// Only values from 101 to 999 open the counter popup. "count50" or "count1000"
					// fall through and, lacking the "promo" prefix, lead to loadAdUnits.
					if(galleryMode > 100 && galleryMode < 1000) {
						final int countersMode = galleryMode;
						// The popup must be built on the main looper. It is posted with a 1000 ms
						// delay.
						new Handler(rootActivity.getMainLooper()).postDelayed(
								new Runnable() {
									@Override
									public void run() {
										try {
											AppUtils.rootView.popupScreen = new CounterPopup(countersMode);
											AppUtils.rootView.popupScreen.show(true);
										} catch (Throwable e) {
											AppUtils.logEvent("r_G2", e.getMessage());
										}
									}
								}, 1000);
						// Returning here keeps the counter popup from being followed by a promo or
						// an ad.
						return;
					}
				}

				// "promo" is also five letters, so the rest of the answer is passed on as the
				// tagged promo description.
				if(galleryAnswer.startsWith("promo")) {
					showMessage(galleryAnswer.substring(5));
				} else
					loadAdUnits();
			} catch(Throwable e) {
				AppUtils.logEvent("r_G", e.getMessage());
			}
		}
	}.start(); }

	// show banner from server in parallel thread

	public static void showMessage(String messageText) {
		try	{
			// Empty input, or a popup already on screen, ends the call, so at most one popup is
			// shown at a time.
			if( messageText.length() == 0 || AppUtils.rootView.popupScreen != null )
				return;

			int messageMode = 0;

			int openIndex = messageText.indexOf("[mess]");
			int closeIndex = messageText.indexOf("[/mess]");
			int length = messageText.length();
			// Each section uses the first occurrence of its opening and closing tag. It is taken
			// only when the opening tag comes before the closing one, otherwise the default stays.
			// For example, "[img]abc[/img]" yields "abc".
			if( openIndex >= 0 && openIndex < length && closeIndex > 0 && closeIndex < length && openIndex < closeIndex ) {
				try {
					// A non-numeric mode is ignored and leaves the mode at 0.
					messageMode = Integer.parseInt(messageText.substring(openIndex + "[mess]".length(), closeIndex));
				} catch (Throwable e) {
				}
			}

			openIndex = messageText.indexOf("[img]");
			closeIndex = messageText.indexOf("[/img]");
			String bitmapUrl = "";
			if( openIndex >= 0 && openIndex < length && closeIndex > 0 && closeIndex < length && openIndex < closeIndex )
				bitmapUrl = messageText.substring(openIndex + "[img]".length(), closeIndex);

			openIndex = messageText.indexOf("[link]");
			closeIndex = messageText.indexOf("[/link]");
			String activationUrl = "";
			if( openIndex >= 0 && openIndex < length && closeIndex > 0 && closeIndex < length && openIndex < closeIndex )
				activationUrl = messageText.substring(openIndex + "[link]".length(), closeIndex);

			openIndex = messageText.indexOf("[text]");
			closeIndex = messageText.indexOf("[/text]");
			String text = "";
			if( openIndex >= 0 && openIndex < length && closeIndex > 0 && closeIndex < length && openIndex < closeIndex ) {
				// messageText is replaced by the text section, but length and all the tags were
				// already read from the full string.
				messageText = messageText.substring(openIndex + "[text]".length(), closeIndex);

				StringBuilder stringBuilder = new StringBuilder();
				// '^' marks line breaks. Empty pieces are dropped, so "a^^b" becomes "a\r\nb\r\n".
				String[] splittedLines = messageText.split("\\^");
				for (String line : splittedLines)
					if (line.length() > 0)
						stringBuilder.append(line + "\r\n");
				text = stringBuilder.toString();
			}

			int i = 0;

			// Any nonzero mode, whatever its value, becomes kind 1 for PromoView; otherwise kind
			// is 0.
			if (messageMode != 0) {
				i = 1;
			}
			final String url = bitmapUrl;
			final int kind = i;
			final String promoText = text;
			final String link = activationUrl;

			// The image is downloaded on a new thread so the caller, itself a background thread
			// when reached from fetchGalleryStatus, is not blocked.
			new Thread() {
				@Override
				public void run() {
					try {
						Bitmap bitmapData = null;

						// a promo without an image section has an empty address and shows without a picture
						try {
							URL imageUrl = new URL(url);
							URLConnection connection = imageUrl.openConnection();
							connection.setDoInput(true);

							try (InputStream input = connection.getInputStream()) {
								bitmapData = BitmapFactory.decodeStream(input);
							}
						} catch (Throwable e) {
						}

						// A failed download leaves bitmap null, and the popup is still shown.
						final Bitmap bitmap = bitmapData;

						Activity rootActivity = (Activity) AppUtils.rootView.getContext();

						// Polls every 500 ms until the root view has finished loading resources,
						// so the popup does not appear over a loading screen.
						while (AppUtils.rootView.loading) // resources loading wait
							try {
								sleep(500);
							} catch (Throwable e) {
							}
						// The popup is built on the main looper after a further 500 ms and
						// announced with a sound.
						new Handler(rootActivity.getMainLooper()).postDelayed(
								new Runnable() {
									@Override
									public void run() {
										try {
											AppUtils.rootView.popupScreen = new PromoView(kind, bitmap, promoText, link);
											AppUtils.rootView.popupScreen.show(true);
											VoicePlayer.playResource(R.raw.rotation);
										} catch (Throwable e) {
											AppUtils.logEvent("r_M5", e.getMessage());
										}
									}
								}, 500);
					} catch (Throwable e) {
						AppUtils.logEvent("r_M4", e.getMessage());
					}
				}
			}.start();
		} catch(Throwable e) {
			AppUtils.logEvent("r_M", e.getMessage());
		}
	} // end showMessage

	// show interstitial ad

	private static int adFailCount = 0;

	/**
	 * Initializes the ads SDK with appId, loads one interstitial for unitId and shows it as soon
	 * as it loads.
	 */
	private static void showInterstitial(final String appId, final String unitId) {
		try
		{
			final Context context = AppUtils.rootView.getContext();

			MobileAds.initialize(context, appId);

			final InterstitialAd interstitial = new InterstitialAd(context);
			interstitial.setAdUnitId(unitId);

			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// Shows only if the ad reports itself loaded. A success is logged as "OK".
					if (interstitial.isLoaded()) {
						interstitial.show();
						AppUtils.logEvent("rami", "OK");
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					// The first failure since loadAdUnits last reset the counter schedules one
					// full retry 5000 ms later on the main looper. That retry builds a new
					// interstitial. A second failure only logs the error name.
					if (adFailCount < 1) {
						adFailCount++;
						new Handler(AppUtils.rootView.getContext().getMainLooper()).postDelayed( new Runnable(){
							@Override
							public void run() {
								try {
									showInterstitial(appId, unitId);
								} catch (Throwable e) {
									AppUtils.logEvent("rami", "sec_" + e.getMessage());
								}
							}
						}, 5000);
					} else {
						String message;
						switch (errorCode) {
							// Known error codes are logged by name, and any other code logs an
							// empty name after "fa_".
							case AdRequest.ERROR_CODE_INTERNAL_ERROR:
								message = "INTERNAL_ERROR";
								break;
							case AdRequest.ERROR_CODE_INVALID_REQUEST:
								message = "INVALID_REQUEST";
								break;
							case AdRequest.ERROR_CODE_NETWORK_ERROR:
								message = "NETWORK_ERROR";
								break;
							case AdRequest.ERROR_CODE_NO_FILL:
								message = "NO_FILL";
								break;
							default:
								message = "";
						}
						AppUtils.logEvent("rami", "fa_" + message);
					}
				}

				@Override
				public void onAdOpened() {
				}

				@Override
				public void onAdClicked() {
				}

				@Override
				public void onAdLeftApplication() {
				}

				@Override
				public void onAdClosed() {
				}
			});

			interstitial.loadAd(new AdRequest.Builder().build());
		}
		catch (Throwable e)
		{
			AppUtils.logEvent("rami", e.getMessage());
		}
	}

	/**
	 * Posts to the main looper, so it may be called from the background thread in
	 * fetchGalleryStatus.
	 */
	public static void loadAdUnits() {
		new Handler(AppUtils.rootView.getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					// Resetting the shared counter gives this round its one retry, whichever ad
					// type is picked.
					adFailCount = 0;
					// Only ad unit ids starting with "adMob" load anything; any other value shows
					// no ad.
					if (AppUtils.adUnitId.startsWith("adMob")) {
						int variant = AppUtils.getBuildVariant();
						// Index 6 is the seventh character; for an id like "adMob_2", key is '2'.
						// Together with the build variant it selects the app and unit ids. Any key
						// other than '1', '2' or '3' uses the last pair.
						char key = AppUtils.adUnitId.charAt(6);

						String app = "ADMOB_APP_ID_1";
						String unit;

						if ('3' == key) {
							if (1 == variant) {
								unit = "ADMOB_UNIT_ID_8";
								app = "ADMOB_APP_ID_3";
							} else {
								unit = "ADMOB_UNIT_ID_7";
								app = "ADMOB_APP_ID_4";
							}
						} else if ('2' == key) {
							if (1 == variant) {
								unit = "ADMOB_UNIT_ID_1";
							} else {
								unit = "ADMOB_UNIT_ID_2";
								app = "ADMOB_APP_ID_2";
							}
						} else if ('1' == key) {
							if (1 == variant) {
								unit = "ADMOB_UNIT_ID_3";
								app = "ADMOB_APP_ID_3";
							} else {
								unit = "ADMOB_UNIT_ID_4";
								app = "ADMOB_APP_ID_4";
							}
						} else {
							if (1 == variant) {
								unit = "ADMOB_UNIT_ID_5";
							} else {
								unit = "ADMOB_UNIT_ID_6";
								app = "ADMOB_APP_ID_2";
							}
						}

						// Keys '2' and '3' load an interstitial; every other key loads a banner
						// inside a PromoView popup.
						if ('2' == key || '3' == key)
							showInterstitial(app, unit);
						else
							showBanner(app, unit);
					}
				} catch (Throwable e) {
					AppUtils.logEvent("rg", e.getMessage());
				}
			}
		});
	}

	/**
	 * Same flow as showInterstitial, but the loaded AdView is placed in a PromoView popup instead
	 * of being shown full screen.
	 */
	private static void showBanner(final String appId, final String unitId)
	{
		try
		{
			final Context context = AppUtils.rootView.getContext();

			MobileAds.initialize(context, appId);

			final AdView banner = new AdView(context);
			// Uses the fixed 300x250 medium rectangle size.
			banner.setAdSize(AdSize.MEDIUM_RECTANGLE);
			banner.setAdUnitId(unitId);

			banner.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					new Handler(context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							try {
								// Clearing the listener stops later load callbacks from the same
								// banner from opening another popup.
								banner.setAdListener(null);
								AppUtils.rootView.popupScreen = new PromoView(banner);
								AppUtils.rootView.popupScreen.show(true);
								VoicePlayer.playResource(R.raw.rotation);
								AppUtils.logEvent("ramn", "OK");
							} catch (Throwable e) {
								AppUtils.logEvent("ramn3", e.getMessage());
							}
						}
					});
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					// Shares adFailCount with showInterstitial: one retry after 5000 ms, then the
					// failure is logged. Unknown codes leave the message empty.
					if (adFailCount < 1) {
						adFailCount++;
						new Handler(AppUtils.rootView.getContext().getMainLooper()).postDelayed( new Runnable(){
							@Override
							public void run() {
								try {
									showBanner(appId, unitId);
								} catch (Throwable e) {
									AppUtils.logEvent("ramn", "sec_" + e.getMessage());
								}
							}
						}, 5000);
					} else {
						String message = "";
						switch (errorCode) {
							case AdRequest.ERROR_CODE_INTERNAL_ERROR:
								message = "INTERNAL_ERROR";
								break;
							case AdRequest.ERROR_CODE_INVALID_REQUEST:
								message = "INVALID_REQUEST";
								break;
							case AdRequest.ERROR_CODE_NETWORK_ERROR:
								message = "NETWORK_ERROR";
								break;
							case AdRequest.ERROR_CODE_NO_FILL:
								message = "NO_FILL";
								break;
						}
						AppUtils.logEvent("ramn", "fa_" + message);
					}
				}

				@Override
				public void onAdOpened() {
				}

				@Override
				public void onAdLeftApplication() {
				}

				@Override
				public void onAdClosed() {
				}
			});

			banner.loadAd(new AdRequest.Builder().build());
		}
		catch (Throwable e)
		{
			AppUtils.logEvent("ramn", e.getMessage());
		}
	}
}
