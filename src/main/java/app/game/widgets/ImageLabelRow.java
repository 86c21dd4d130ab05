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

/**
 * Horizontal row of card image, icon and label, with spacers of half the text size between them.
 */
public final class ImageLabelRow extends LinearLayout {

  //-----------------------------------------------------------------------

  private SelectableImageView cardImage;

  private SelectableImageView iconImage;

  private TextView label;

  //-----------------------------------------------------------------------

  // a row with both images and a text label

  public ImageLabelRow(final String body)
  {
    super(AppUtils.rootView.getContext());

    try {
      /* row with [card] [icon] label */

      final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      layoutParams.leftMargin = 0;
      layoutParams.topMargin = 0;

      // RelativeLayout parameters, so the row is meant for a RelativeLayout parent.
      setLayoutParams(layoutParams);
      setOrientation(LinearLayout.HORIZONTAL);

      // Children sit on the bottom edge until alignTop() is called.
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

      label = AppUtils.createTextView(this, 0, 0, 2 * AppUtils.buttonWidth, 0,
          body, 1, false);

      /* placeholder icon with a border */

      iconImage.setImage(AppUtils.photoMale);

      // The placeholder is shown with a border. getIconBitmap returns null until a real photo is
      // set, because getImage filters placeholders.
      iconImage.markSelected();
      // Crops to fill the square photoSize box.
      iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    } catch (final Throwable oo8) {
      AppUtils.logDebug("tL_", oo8.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // get photo from image

  public Bitmap getIconBitmap()
  {
    Bitmap j = null;

    try {
      if (null != iconImage) {
        j = iconImage.getImage();
      }
    } catch (final Throwable uuz) {
      AppUtils.logDebug("tL_Sp", uuz.getMessage());
    }

    // null after the icon has been removed or while the placeholder shows.
    return j;
  }

  //-----------------------------------------------------------------------

  // rotate the icon

  public void setIconRotation(final float d)
  {
    try {
      // After setIconImage(null) the icon is gone, and this call only logs.
      iconImage.setRotation(d);
    } catch (final Throwable iid) {
      AppUtils.logDebug("tL_R", iid.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // set the card image on the main thread

  public void postCardImage(final Bitmap rr)
  {
    // Safe to call from any thread. The bitmap is applied later on the main thread, not before
    // this returns.
    new Handler (getContext().getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        try {
          cardImage.setImage(rr);
        } catch (final Throwable ry99) {
          AppUtils.logDebug("tL_Tr", ry99.getMessage());
        }
      }
    });
  }

  //-----------------------------------------------------------------------

  // set photo in image, or remove the icon when there is none

  public void setIconImage(final Bitmap v, final float rot)
  {
    try {
      // null removes the icon view for good. Later calls with a bitmap only log.
      if (v == null) {
        removeView(iconImage);
        iconImage = null;
      }
      else {
        iconImage.setImage(v);
        iconImage.setRotation(rot);
      }
    } catch (final Throwable uhx) {
      AppUtils.logDebug("tL_Sp", uhx.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // get text from label

  public String getLabelText()
  {
    try {
      // A missing label yields an empty string.
      return label.getText().toString();
    } catch (final Throwable nnx) {
      AppUtils.logDebug("tL_Gt", nnx.getMessage());
    }

    return "";
  }

  //-----------------------------------------------------------------------

  // align children to the top

  public void alignTop()
  {
    try {
      setGravity(Gravity.TOP);
    } catch (final Throwable dse) {
      AppUtils.logDebug("tL_G", dse.getMessage());
    }
  }

  //-----------------------------------------------------------------------

}
