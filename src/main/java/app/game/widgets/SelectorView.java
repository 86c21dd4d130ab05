/*
 * A picture chooser in two layouts chosen by mode. In mode 1 four table backgrounds sit in a
 * two-by-two grid. In mode 2 three card backs sit side by side, each kept at a 125:197 shape.
 * cell() computes each choice's rectangle from the current view size, and both onDraw and
 * onTouchEvent use it, so drawing and hit-testing always agree. A release inside a cell sets
 * selectedIndex. Mode 1 also writes AppUtils.backgroundIndex at once.
 */
package app.game.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import app.cardgame.AppUtils;
import app.cardgame.R;

/**
 * The choices drawn as pictures. Mode 1: the table background 0 (none) .. 3 in a two by two grid,
 * taken at once. Mode 2: the card sets a, b, c side by side; the settings screen applies
 * selectedIndex.
 */
public final class SelectorView extends View {
  /**
   * Public and starts from the stored setting. In mode 2 it is the only place the choice is kept
   * until it is read from outside.
   */
  public int selectedIndex = 0;

  private final int mode;

  /**
   * Four slots. Slot 0 in mode 1 stays null because its id is 0, and it is drawn as the plain
   * table colour. Mode 2 uses slots 0..2 only.
   */
  private final Bitmap[] images = new Bitmap[4];

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private final Rect rect = new Rect();

  public SelectorView(final float w, final float h, final int mode) {
    super(AppUtils.rootView.getContext());
    this.mode = mode;
    try {
      selectedIndex = (mode == 1) ? AppUtils.backgroundIndex : AppUtils.cardSetIndex;
      // The 0 in mode 1 marks the no-background choice, which the loop below skips.
      final int[] ids = (mode == 1) ? new int[] {0, R.drawable.bg1, R.drawable.bg2, R.drawable.bg3}
          : new int[] {R.drawable.a35, R.drawable.b35, R.drawable.c35};
      for (int i = 0; i < ids.length; i++) {
        if (ids[i] != 0) {
          // Decoded at a third of the width by half the height, then stretched into its cell when
          // drawn.
          images[i] = AppUtils.decodeResourceScaled(getResources(), ids[i], (int) (w / 3), (int) (h / 2));
        }
      }
      paint.setTypeface(Typeface.DEFAULT);
      paint.setTextSize(AppUtils.baseTextSize);
    } catch (final Throwable e) {
      AppUtils.logDebug("tSe_", e.getMessage());
    }
  }

  // the area of choice i below the label
  private void cell(final int i, final Rect r) {
    // Cells start below the label band, one and a half text sizes tall.
    final int top = (int) (AppUtils.baseTextSize * 1.5f);
    final int pad = AppUtils.buttonSize / 10;
    if (mode == 1) {
      final int cw = getWidth() / 2, ch = (getHeight() - top) / 2;
      // For example, width 400, height 330, text size 20 and pad 6 give top 30, cw 200 and ch 150.
      // Choice 3 (column 1, row 1) is then 206,186 to 394,324.
      r.set((i % 2) * cw + pad, top + (i / 2) * ch + pad, (i % 2 + 1) * cw - pad, top + (i / 2 + 1) * ch - pad);
    } else {
      final int cw = getWidth() / 3;
      r.set(i * cw + pad, top + pad, (i + 1) * cw - pad, getHeight() - pad);
      // a card keeps its 125:197 shape
      final int h = Math.min(r.height(), r.width() * 197 / 125);
      final int wd = h * 125 / 197;
      r.set(r.centerX() - wd / 2, r.top, r.centerX() + wd / 2, r.top + h);
    }
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    try {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xffffe0b0);
      canvas.drawText(Strings.get(mode == 1 ? 89 : 90), 0, AppUtils.baseTextSize, paint);
      // Four choices in mode 1 and three otherwise, matching the loop in onTouchEvent.
      for (int i = 0; i < (mode == 1 ? 4 : 3); i++) {
        cell(i, rect);
        if (images[i] != null) {
          canvas.drawBitmap(images[i], null, rect, null);
        } else {
          // no background: the plain table
          paint.setColor(0xff0b3a1a);
          canvas.drawRect(rect, paint);
        }
        if (i == selectedIndex) {
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(AppUtils.density * 3f);
          paint.setColor(0xffffe0b0);
          canvas.drawRect(rect, paint);
          // Style goes back to FILL so the next cell without a picture is filled, not outlined.
          paint.setStyle(Paint.Style.FILL);
        }
      }
    } catch (final Throwable e) {
      AppUtils.logDebug("tSe_D", e.getMessage());
    }
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    try {
      // Earlier events are consumed without acting, so the view still receives the ACTION_UP.
      if (event.getAction() != MotionEvent.ACTION_UP) {
        return true;
      }
      for (int i = 0; i < (mode == 1 ? 4 : 3); i++) {
        cell(i, rect);
        // Cells never overlap, so at most one matches. A release in a gap or in the label band
        // changes nothing and does not redraw.
        if (rect.contains((int) event.getX(), (int) event.getY())) {
          selectedIndex = i;
          if (mode == 1) {
            AppUtils.backgroundIndex = i;
          }
          invalidate();
        }
      }
      performClick();
    } catch (final Throwable e) {
      AppUtils.logDebug("tSe_T", e.getMessage());
    }
    return true;
  }

  @Override
  public boolean performClick() {
    super.performClick();
    return true;
  }
}
