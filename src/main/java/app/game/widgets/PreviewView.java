/*
 * Shows the player's card as others see it. A label sits at the top and the name field runs along
 * the left part. Below them is the gender row with its placeholder mark, and a framed square photo
 * on the right whose side equals the view's height. The photo comes from foto.png in the app's
 * files directory and is cached with the file's modification time, so a rewritten file is decoded
 * again on the next draw. A release on the photo square or anywhere below the name field flips
 * AppUtils.playerMale and redraws, which changes the mark and, without a file, the photo too.
 */
package app.game.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.io.File;

import app.cardgame.AppUtils;

/**
 * The player as others see him: the name field, the gender and the photo (files/foto.png, else
 * the placeholder of the gender). A touch on the photo or the gender switches the gender.
 */
public final class PreviewView extends RelativeLayout {

  /**
   * Laid out one and a half text sizes down, below the top label, and w - h wide, so it stops
   * where the photo square begins.
   */
  private TextInputField nameField = null;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Scratch rectangles. rect is reused for the gender mark and then for the photo, and frame is
   * handed to drawFrame.
   */
  private final Rect rect = new Rect(), frame = new Rect();

  // the picked photo and the file time it was read at
  private Bitmap photo = null;
  /**
   * Compared with the file's lastModified. Together with a null photo, the starting 0 forces a
   * decode on the first draw.
   */
  private long photoTime = 0;

  public PreviewView(final float w, final float h) {
    super(AppUtils.rootView.getContext());
    try {
      setWillNotDraw(false);
      setLayoutParams(new LayoutParams((int) w, (int) h));
      // Offset by baseTextSize * 1.5 to clear the label drawn at baseline baseTextSize, and w - h
      // wide to leave an h by h square on the right.
      nameField = AppUtils.createTextInputField(this, 0, AppUtils.baseTextSize * 1.5f, w - h, AppUtils.buttonSize, true);
      nameField.setSingleLine();
      nameField.setTextValue(AppUtils.playerName);
      paint.setTypeface(Typeface.DEFAULT);
      paint.setTextSize(AppUtils.baseTextSize);
    } catch (final Throwable e) {
      AppUtils.logDebug("tPv_", e.getMessage());
    }
  }

  public String getDeviceTag() {
    // Surrounding spaces typed into the field are dropped from the tag.
    return nameField.getTextValue().trim();
  }

  // the photo to show: the picked one when there is one, read again when the file changes
  private Bitmap getPhoto() {
    final File file = new File(getContext().getFilesDir(), "foto.png");
    if (!file.exists()) {
      // Without a picked file the placeholder follows the current gender, so switching gender also
      // switches the photo.
      return AppUtils.playerMale ? AppUtils.photoMale : AppUtils.photoFemale;
    }
    // Decodes only when nothing is cached or the file's time differs from the cached one.
    // Otherwise every draw reuses the same bitmap.
    if (photo == null || photoTime != file.lastModified()) {
      photoTime = file.lastModified();
      photo = AppUtils.decodeFileScaled(file.getAbsolutePath(), AppUtils.photoSize, AppUtils.photoSize);
    }
    return photo;
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    try {
      final int w = getWidth(), h = getHeight();
      // One tenth of the button size, e.g. 60 gives 6. It is used both as the gap around the
      // gender mark and as the inset of the photo frame.
      final int pad = AppUtils.buttonSize / 10;
      paint.setColor(0xffffe0b0);
      canvas.drawText(Strings.get(84), 0, AppUtils.baseTextSize, paint);
      // the gender with its placeholder below the name field
      final float y = AppUtils.baseTextSize * 1.5f + AppUtils.buttonSize + pad;
      // Baseline at the row's middle plus a third of the text size, which roughly centres the text
      // on the mark beside it.
      canvas.drawText(Strings.get(83), 0, y + AppUtils.buttonSize / 2f + AppUtils.baseTextSize / 3f, paint);
      final Bitmap mark = AppUtils.playerMale ? AppUtils.photoMale : AppUtils.photoFemale;
      // The mark starts two pads after the end of the gender label.
      final int left = (int) paint.measureText(Strings.get(83)) + 2 * pad;
      rect.set(left, (int) y, left + AppUtils.buttonSize, (int) y + AppUtils.buttonSize);
      if (mark != null) {
        canvas.drawBitmap(mark, null, rect, null);
      }
      // the photo on the right
      final int edge = (int) AppUtils.density;
      // The photo sits one density unit inside the frame drawn below. For example, with w=600,
      // h=200, pad=6 and density=2, the photo spans x 408..592 and the frame spans 406..594.
      rect.set(w - h + pad + edge, pad + edge, w - pad - edge, h - pad - edge);
      final Bitmap picture = getPhoto();
      if (picture != null) {
        canvas.drawBitmap(picture, null, rect, null);
      }
      AppUtils.drawFrame(w - h + pad, pad, w - pad, h - pad, canvas, frame);
    } catch (final Throwable e) {
      AppUtils.logDebug("tPv_D", e.getMessage());
    }
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    try {
      // Any x inside the right square of side getHeight() counts as the photo.
      final boolean onPhoto = event.getX() >= getWidth() - getHeight();
      // Any point below the name field's bottom edge counts, at any x, including the pad above the
      // mark.
      final boolean onGender = event.getY() >= AppUtils.baseTextSize * 1.5f + AppUtils.buttonSize;
      if (event.getAction() == MotionEvent.ACTION_UP && (onPhoto || onGender)) {
        AppUtils.playerMale = !AppUtils.playerMale;
        invalidate();
        performClick();
      }
    } catch (final Throwable e) {
      AppUtils.logDebug("tPv_T", e.getMessage());
    }
    // Always consumes the event, so the view keeps getting the gesture through to ACTION_UP.
    return true;
  }

  @Override
  public boolean performClick() {
    // Lets the standard click handling and accessibility event run for the touch handled above.
    super.performClick();
    return true;
  }
}
