/*
 * A transparent view of fixed pixel size that places itself at given coordinates and always
 * reports exactly that size when measured; subclasses create it through the protected constructor.
 * setGeometry truncates the float size to whole pixels, stores it, applies matching RelativeLayout
 * params and lays the view out at the origin. onMeasure then returns the stored size whatever the
 * parent asks. Errors in each step are logged instead of thrown.
 */
package app.game.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import app.cardgame.AppUtils;

public class AnchoredView extends View {

  //-----------------------------------------------------------------------

  // fixed size in pixels
  private int width = 0;
  private int height = 0;

  View anchor = null;

  protected final Rect bounds = new Rect();

  //-----------------------------------------------------------------------

  // constructor

  protected AnchoredView (final Context context, final View anchor, final float x, final float y,
                              final float w, final float h)
  {
    super(context);
    try {
      // transparent background
      setBackgroundColor(Color.TRANSPARENT);

      this.anchor = anchor;

      // If this fails part way, width and height may still be 0, and the view then measures as 0
      // by 0.
      setGeometry(x, y, w, h);
    } catch (final Throwable e) {
      AppUtils.logDebug("tC_", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // setup position, width / height

  public void setGeometry(final float x, final float y, final float w, final float h)
  {
    try {
      setX(x);
      setY(y);

      // The cast truncates, so a width of 49.9 becomes 49 pixels.
      width = (int) w;
      height = (int) h;

      setLayoutParams(new RelativeLayout.LayoutParams(width, height));

      // The layout rectangle stays at the origin and the position comes from setX and setY; with
      // left and top at 0, the translation equals x and y.
      layout(0, 0, width, height);
      invalidate();
    } catch (final Throwable e) {
      AppUtils.logDebug("tC_Ss", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // we know the target size in advance, do not use "wrap_content"

  @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
  {
    try {
      // The measure specs are ignored, so even an exact or at-most limit from the parent is
      // overridden by the stored size.
      setMeasuredDimension(width, height);
    } catch (final Throwable e) {
      AppUtils.logDebug("tC_M", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

}
