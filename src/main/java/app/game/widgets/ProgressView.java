/*
 * A spinner that draws a 270-degree stroked arc only while its volatile flag is set. Each drawn
 * frame schedules the next about 40 ms later, and the start angle is taken from the uptime clock,
 * so the arc turns once per second whatever the frame rate. setActive uses postInvalidate and may
 * be called from any thread. Once the flag is false, onDraw returns before scheduling another
 * frame, so the loop stops by itself.
 */
package app.game.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;

import app.cardgame.AppUtils;

/**
 * A small turning mark, drawn only while active.
 */
public final class ProgressView extends View {

  //-----------------------------------------------------------------------

  private volatile boolean active = false;

  /**
   * Stroke only, its width an eighth of the view's width but never under 2 px.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private final RectF arc = new RectF();

  //-----------------------------------------------------------------------

  public ProgressView(final float x, final float y, final float w, final float h)
  {
    super(AppUtils.rootView.getContext());

    try {
      setX(x);
      setY(y);
      setLayoutParams(new RelativeLayout.LayoutParams((int) w, (int) h));

      paint.setStyle(Paint.Style.STROKE);
      // For example, w=24 gives a width of 3, while w=8 is held at 2.
      paint.setStrokeWidth(Math.max(2f, w / 8f));
      paint.setColor(0xffffe0b0);
    } catch (final Throwable e) {
      AppUtils.logDebug("tPv_", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // show or hide the mark; may be called from any thread

  public void setActive(final boolean active)
  {
    try {
      this.active = active;
      postInvalidate();
    } catch (final Throwable e) {
      AppUtils.logDebug("tPv_S", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  @Override
  protected void onDraw(final Canvas canvas)
  {
    try {
      // Inactive: nothing drawn and no next frame scheduled.
      if (!active) return;

      // Pulls the arc in by half the stroke so the stroke's outer edge stays inside the view.
      final float inset = paint.getStrokeWidth() / 2f;
      arc.set(inset, inset, getWidth() - inset, getHeight() - inset);

      // a three-quarter ring, one turn a second
      canvas.drawArc(arc, (SystemClock.uptimeMillis() % 1000) * 0.36f, 270f, false, paint);

      // Roughly 25 frames a second. The angle is (uptime mod 1000) * 0.36, so 500 ms into a second
      // the arc starts at 180 degrees.
      postInvalidateDelayed(40);
    } catch (final Throwable e) {
      AppUtils.logDebug("tPv_D", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

}
