/*
 * A horizontal row holding a small card image, a square icon image and a text label, separated by
 * spacers half the text size wide. The icon starts as the placeholder photo with a selection
 * border. setIconImage replaces the icon, or removes it from the row for good when given null.
 * getIconBitmap returns the icon's real photo, or null while the placeholder shows or after
 * removal. postCardImage hands the card bitmap to the main thread, so it can be called from other
 * threads.
 */
package app.game.widgets;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cardgame.AppUtils;

public final class ImageLabelRow extends LinearLayout {

  //-----------------------------------------------------------------------

  private SelectableImageView cardImage;

  private SelectableImageView iconImage;

  private TextView label;

  //-----------------------------------------------------------------------

  // a row with both images and a text label

  public ImageLabelRow(final String body)
  {
    // The context comes from the app root view, which must already exist when a row is built.
    super(AppUtils.rootView.getContext());

    try {
      /* row with [card] [icon] label */

      final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      // These are RelativeLayout params with zero margins, so a RelativeLayout parent places the
      // row at its top-left corner.
      layoutParams.leftMargin = 0;
      layoutParams.topMargin = 0;

      setLayoutParams(layoutParams);
      setOrientation(LinearLayout.HORIZONTAL);

      // Bottom gravity lines up children of different heights (card at text size, icon at photo
      // size) along their bottom edges; alignTop switches this to the top.
      setGravity(Gravity.BOTTOM);

      /* card image */

      cardImage = AppUtils.createImageView(this, 0, 0, AppUtils.baseTextSize,
          AppUtils.baseTextSize, 0, null, false);

      /* space */

      AppUtils.addSpacer(this, AppUtils.baseTextSize / 2.0f);

      /* icon image */

      iconImage = AppUtils.createImageView(this, 0, 0, AppUtils.photoSize, AppUtils.photoSize, 0,
          null, false);

      /* space */

      AppUtils.addSpacer(this, AppUtils.baseTextSize / 2.0f);

      /* the label */

      label = AppUtils.createTextView(this, 0, 0, 2 * AppUtils.cardWidth, 0,
          body, 1, false);

      /* placeholder icon with a border */

      iconImage.setImage(AppUtils.photoMale);

      // The border makes the placeholder icon show as framed.
      iconImage.markSelected();
      // CENTER_CROP fills the square and keeps the aspect ratio, trimming whatever overflows.
      iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    } catch (final Throwable e) {
      AppUtils.logDebug("tL_", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // get photo from image

  public Bitmap getIconBitmap()
  {
    Bitmap photo = null;

    try {
      if (null != iconImage) {
        // getImage returns null for the placeholder photos, so the placeholder never counts as a
        // chosen photo.
        photo = iconImage.getImage();
      }
    } catch (final Throwable e) {
      AppUtils.logDebug("tL_Sp", e.getMessage());
    }

    return photo;
  }

  //-----------------------------------------------------------------------

  // rotate the icon

  public void setIconRotation(final float rotation)
  {
    try {
      // After setIconImage(null) the icon is null, so this throws; the exception is caught and
      // logged.
      iconImage.setRotation(rotation);
    } catch (final Throwable e) {
      AppUtils.logDebug("tL_R", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // set the card image on the main thread

  public void postCardImage(final Bitmap bitmap)
  {
    // The runnable is queued, so the card image changes after this method returns, not before.
    new Handler (getContext().getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        try {
          cardImage.setImage(bitmap);
        } catch (final Throwable e) {
          AppUtils.logDebug("tL_Tr", e.getMessage());
        }
      }
    });
  }

  //-----------------------------------------------------------------------

  // set photo in image, or remove the icon when there is none

  public void setIconImage(final Bitmap photo, final float rotation)
  {
    try {
      if (photo == null) {
        // Once removed, the icon is not re-created; a later call with a photo hits the null
        // reference and is only logged.
        removeView(iconImage);
        iconImage = null;
      }
      else {
        iconImage.setImage(photo);
        iconImage.setRotation(rotation);
      }
    } catch (final Throwable e) {
      AppUtils.logDebug("tL_Sp", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // get text from label

  public String getLabelText()
  {
    try {
      // If the constructor failed before the label was made, this throws and the method returns an
      // empty string.
      return label.getText().toString();
    } catch (final Throwable e) {
      AppUtils.logDebug("tL_Gt", e.getMessage());
    }

    return "";
  }

  //-----------------------------------------------------------------------

  // align children to the top

  public void alignTop()
  {
    try {
      setGravity(Gravity.TOP);
    } catch (final Throwable e) {
      AppUtils.logDebug("tL_G", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

}
