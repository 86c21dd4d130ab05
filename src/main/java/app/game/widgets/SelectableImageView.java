/*
 * An image view with a fixed target size that keeps its current bitmap in a public field and can
 * draw a green border around itself. setImage is the main path: it stores and shows a bitmap,
 * clears both on null, and rejects a recycled bitmap, leaving the state as it was. getImage
 * returns null for the two shared placeholder photos, so callers can tell a real photo from a
 * placeholder. onDraw draws nothing while the stored image is null or recycled.
 */
package app.game.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatImageView;

import app.cardgame.AppUtils;

public final class SelectableImageView extends AppCompatImageView {

  //-----------------------------------------------------------------------

  // target size of the image

  private int width = 0;
  /**
   * The stored size is used to scale loaded resources and to place the border; it does not follow
   * the size the view gets at layout.
   */
  private int height = 0;

  // paint object for rectangle drawing
  private Paint borderPaint = null;

  //-----------------------------------------------------------------------

  // image bitmap for drawing

  public Bitmap image = null;

  // flag to draw border

  private boolean selected = false;

  //-----------------------------------------------------------------------

  // parameterized constructor

  public SelectableImageView (final float w, final float h)
  {
    super(AppUtils.rootView.getContext());
    try {
      width = (int) w;
      height = (int) h;
    } catch (final Throwable e) {
      AppUtils.logDebug("tIv_", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // get the actual bitmap, or null while a placeholder image is shown

  public Bitmap getImage()
  {
    Bitmap bitmap = null;

    try {
      // These are reference checks, so only the shared placeholder objects count as placeholders;
      // a copy of one counts as a real photo.
      if (image != AppUtils.photoMale) {
        if (image != AppUtils.photoFemale) {
          bitmap = image;
        }
      }

      return bitmap;
    } catch (final Throwable e) {
      AppUtils.logDebug("tIv_Gb", e.getMessage());
    }

    return null;
  }

  //-----------------------------------------------------------------------

  // load a scaled resource image

  public void loadResource(final int resourceId)
  {
    try {
      // If decoding returns null, image becomes null without calling setImage; the old drawable
      // stays set, but onDraw then draws nothing.
      image = AppUtils.decodeResourceScaled(getContext().getResources(), resourceId, width, height);

      if (image != null) {
        setImage(image);
      }
    } catch (final Throwable e) {
      AppUtils.logDebug("tIv_IR", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // change the bitmap

  public void setImage(final Bitmap bitmap)
  {
    Bitmap shown = null;

    try {
      if (bitmap == null) {
        image = null;
        shown = null;
      }
      else {
        // A recycled bitmap is logged and refused, keeping the previous image in place.
        if (bitmap.isRecycled()) {
          AppUtils.logError("tIv_IB2", "else");
          return;
        }

        image = bitmap;
        shown = image;
      }

      setImageBitmap(shown);

      invalidate();
    } catch (final Throwable e) {
      AppUtils.logDebug("tIv_Sb", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // mark this particular image for drawing border

  public void markSelected()
  {
    try {
      selected = true;

      invalidate();
    } catch (final Throwable e) {
      AppUtils.logDebug("tIv_F", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // draws the image and, if selected, a border around it

  @Override
  public void onDraw(final Canvas canvas)
  {
    try {
      // Returning early also skips super.onDraw, so a null or recycled image hides the drawable
      // and the border.
      if (image == null) {
        return;
      }
      else if (image.isRecycled()) {
        return;
      }

      // normal callback
      super.onDraw(canvas);

      // border only if selected
      if (selected) {
        /* paint decoration */
        if (borderPaint == null) {
          borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

          borderPaint.setStyle(Paint.Style.STROKE);
          // The stroke is two density-independent pixels; at density 3 it is 6 pixels wide.
          borderPaint.setStrokeWidth(AppUtils.density * 2f);
          borderPaint.setColor(0xff006000);
        }

        // draw green rectangle around the image

        canvas.drawLine(0, 0, 0, height, borderPaint);
        // The stroke is centred on each line, so for lines at x 0 or y 0 half of the stroke falls
        // outside the view.
        canvas.drawLine(0, 0, width, 0, borderPaint);
        canvas.drawLine(width, height, width, 0, borderPaint);
        canvas.drawLine(width, height, 0, height, borderPaint);
      }
    } catch (final Throwable e) {
      AppUtils.logDebug("tIv_D", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // report the click as handled

  @Override public boolean performClick()
  {
    // Always reports the click as handled, whether or not a listener acted on it.
    super.performClick();
    return true;
  }

  //-----------------------------------------------------------------------

}
