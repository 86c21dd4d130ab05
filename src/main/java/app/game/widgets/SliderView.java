/*
 * A three-row settings view drawn and hit-tested on the same thirds of its height. Row 0 is a
 * label. In mode 1, rows 1 and 2 hold the speed track (1..5) and the sound box. In mode 2, row 1
 * is the classic/transfer pair and row 2 the team box. Every change is written straight into the
 * AppUtils fields on ACTION_UP and redrawn at once. update() lets other code ask for a redraw from
 * any thread after it changes those fields.
 */
package app.game.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.cardgame.AppUtils;

/**
 * Three rows of settings, each taken at once. Mode 1: the speed 1..5 on a track (a touch moves the
 * knob to the nearest mark) and the sound on/off. Mode 2: the game type, classic or transfer, and
 * two against two, which only four players can choose.
 */
public final class SliderView extends View {

  private final int mode;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public SliderView(final float w, final float h, final int mode) {
    super(AppUtils.rootView.getContext());
    this.mode = mode;
    try {
      setLayoutParams(new ViewGroup.LayoutParams((int) w, (int) h));
      paint.setTypeface(Typeface.DEFAULT);
      paint.setTextSize(AppUtils.baseTextSize);
      paint.setStrokeWidth(AppUtils.density * 2f);
    } catch (final Throwable e) {
      AppUtils.logDebug("tSl_", e.getMessage());
    }
  }

  /**
   * Uses postInvalidate, so it may be called off the main thread.
   */
  public void update() {
    postInvalidate();
  }

  // a label with an on/off box at the right end of row 2
  private void drawSwitch(final Canvas canvas, final int label, final boolean on, final boolean enabled) {
    // Row 2's box is 60% of a row high, centred vertically, with its right edge a quarter row in
    // from the view's right side.
    final float row = getHeight() / 3f, side = row * 0.6f;
    final float top = 2 * row + (row - side) / 2f, right = getWidth() - row / 4f;
    paint.setStyle(Paint.Style.FILL);
    // Disabled switches draw their text and box in grey.
    paint.setColor(enabled ? 0xffffe0b0 : 0xff807060);
    canvas.drawText(Strings.get(label), 0, 2 * row + row / 2f + AppUtils.baseTextSize / 3f, paint);
    // The fill goes first so the outline below stays on top.
    if (on) {
      paint.setColor(0xff806040);
      canvas.drawRect(right - side, top, right, top + side, paint);
    }
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(enabled ? 0xffffe0b0 : 0xff807060);
    canvas.drawRect(right - side, top, right, top + side, paint);
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    try {
      final float w = getWidth(), row = getHeight() / 3f;
      // Baseline for text centred in a row. Row offsets are added to it.
      final float text = row / 2f + AppUtils.baseTextSize / 3f;
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xffffe0b0);
      paint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText(Strings.get(mode == 1 ? 78 : 77), 0, text, paint);
      if (mode == 1) {
        // the track with five marks and the knob on the chosen speed
        final float pad = row / 2f, step = (w - 2 * pad) / 4f, y = row + row / 2f;
        canvas.drawLine(pad, y, w - pad, y, paint);
        for (int i = 0; i < 5; i++) {
          canvas.drawLine(pad + i * step, y - row / 6f, pad + i * step, y + row / 6f, paint);
        }
        paint.setColor(0xff806040);
        // The knob sits on mark speed - 1, e.g. speed 3 at x=200 in the example above.
        canvas.drawCircle(pad + (AppUtils.speed - 1) * step, y, row / 4f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffe0b0);
        canvas.drawCircle(pad + (AppUtils.speed - 1) * step, y, row / 4f, paint);
        drawSwitch(canvas, 79, AppUtils.soundEnabled, true);
        return;
      }
      // classic or transfer, the chosen one filled
      final float inset = paint.getStrokeWidth();
      for (int i = 0; i < 2; i++) {
        // i==1 is transfer, so exactly one box is filled: the one matching transferMode.
        if ((i == 1) == AppUtils.transferMode) {
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(0xff806040);
          canvas.drawRect(i * w / 2f + inset, row, (i + 1) * w / 2f - inset, 2 * row, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffe0b0);
        canvas.drawRect(i * w / 2f + inset, row, (i + 1) * w / 2f - inset, 2 * row, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Strings.get(80 + i), i * w / 2f + w / 4f, row + text, paint);
        paint.setTextAlign(Paint.Align.LEFT);
      }
      // The team switch is greyed out unless there are exactly four players.
      drawSwitch(canvas, 82, AppUtils.teamMode, AppUtils.playerCount == 4);
    } catch (final Throwable e) {
      AppUtils.logDebug("tSl_D", e.getMessage());
    }
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    try {
      if (event.getAction() != MotionEvent.ACTION_UP) {
        return true;
      }
      final float w = getWidth(), row = getHeight() / 3f;
      final float x = event.getX(), y = event.getY();
      if (mode == 1) {
        // A release in row 0 or row 1 sets the speed, and only row 2 toggles sound.
        if (y < 2 * row) {
          final float pad = row / 2f;
          // For example, w=400, row=40 and x=150 give round(130*4/360)=1, so speed 2. Releases
          // left of the first mark clamp to speed 1, and those right of the last clamp to 5.
          AppUtils.speed = 1 + Math.min(4, Math.max(0, Math.round((x - pad) * 4f / (w - 2 * pad))));
        } else {
          AppUtils.soundEnabled = !AppUtils.soundEnabled;
        }
      } else if (y >= row && y < 2 * row) {
        AppUtils.transferMode = x >= w / 2f;
      } else if (y >= 2 * row && AppUtils.playerCount == 4) {
        AppUtils.teamMode = !AppUtils.teamMode;
      }
      // Redraws after every release, even when nothing changed.
      invalidate();
      performClick();
    } catch (final Throwable e) {
      AppUtils.logDebug("tSl_T", e.getMessage());
    }
    return true;
  }

  @Override
  public boolean performClick() {
    super.performClick();
    return true;
  }
}
