/*
 * Draws one settings control and writes each choice straight into shared static fields:
 * Strings.language, AppUtils.playerCount, AppUtils.teamMode and AppUtils.computerLevel. onDraw
 * reads those fields every time, so the view shows their current values whenever it is
 * invalidated. Touches act only on ACTION_UP. After a change, the view redraws itself and asks the
 * current screen to refresh. A language change also invalidates the screen's whole view tree.
 */
package app.game.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.cardgame.AppUtils;

/**
 * A row of choices in the settings screen. Mode 1 is the language (the left half steps back, the
 * right half forward through the 28 languages), mode 2 the players 2..4 and mode 3 the computer
 * level 1..3 (a touch picks the cell under it). A change takes effect at once.
 */
public final class CardPanel extends View {

  // the languages in Strings' row order, each in its own tongue
  private static final String[] LANGUAGES = {"English", "Українська", "Беларуская", "Қазақша",
      "Čeština", "Hrvatski", "Dansk", "Eesti", "Suomi", "Français", "Deutsch", "Ελληνικά",
      "Magyar", "Íslenska", "Italiano", "Latviešu", "Lietuvių", "Nederlands", "Polski",
      "Português", "Slovenščina", "Español", "Svenska", "ไทย", "Русский", "中文", "日本語", "한국어"};

  /**
   * Any mode other than 1 or 2 behaves like mode 3: it starts at 1 and reads and writes
   * computerLevel.
   */
  private final int mode;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * This rect is reused for every AppUtils.drawFrame call instead of being created on each draw.
   */
  private final Rect rect = new Rect();

  public CardPanel(final View panel, final float w, final int mode) {
    super(AppUtils.rootView.getContext());
    this.mode = mode;
    try {
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      paint.setTextSize(AppUtils.baseTextSize);
      paint.setTextAlign(Paint.Align.CENTER);
    } catch (final Throwable e) {
      AppUtils.logDebug("tSp_", e.getMessage());
    }
  }

  // the first value and the number of cells of modes 2 and 3
  private int first() {
    // Players start at 2, so the cells are 2, 3 and 4; the other modes show 1, 2 and 3.
    return mode == 2 ? 2 : 1;
  }

  private int current() {
    return mode == 2 ? AppUtils.playerCount : AppUtils.computerLevel;
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    try {
      final float w = getWidth(), h = getHeight();
      // The baseline sits a third of the text size below the middle. For example, with h = 90 and
      // a text size of 30, y = 45 + 10 = 55.
      final float y = h / 2f + AppUtils.baseTextSize / 3f;
      if (mode == 1) {
        paint.setColor(0xffffe0b0);
        canvas.drawText("<", h / 3f, y, paint);
        canvas.drawText(">", w - h / 3f, y, paint);
        // Strings.language must be between 0 and 27. Any other value throws here, the exception is
        // logged, and the frame is not drawn.
        canvas.drawText(LANGUAGES[Strings.language], w / 2f, y, paint);
        AppUtils.drawFrame(0, 0, w, h, canvas, rect);
        return;
      }
      // three cells, the chosen one filled
      final float cell = w / 3f;
      for (int i = 0; i < 3; i++) {
        // If the stored value is outside the three cells, no cell is filled.
        if (first() + i == current()) {
          paint.setColor(0xff806040);
          canvas.drawRect(i * cell, 0, (i + 1) * cell, h, paint);
        }
        paint.setColor(0xffffe0b0);
        canvas.drawText(String.valueOf(first() + i), i * cell + cell / 2f, y, paint);
        AppUtils.drawFrame(i * cell, 0, (i + 1) * cell, h, canvas, rect);
      }
    } catch (final Throwable e) {
      AppUtils.logDebug("tSp_D", e.getMessage());
    }
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    try {
      // DOWN and MOVE are still consumed so the view keeps getting the gesture, but only UP
      // changes a value.
      if (event.getAction() != MotionEvent.ACTION_UP) {
        return true;
      }
      final float x = event.getX();
      if (mode == 1) {
        // Adding 27 modulo 28 steps back by one with wraparound, so 0 becomes 27; stepping forward
        // from 27 gives 0.
        Strings.language = (Strings.language + (x < getWidth() / 2f ? 27 : 1)) % 28;
      } else {
        // The cell index is clamped to 0..2, because the finger can lift outside the view. For
        // example, with width 300 and x = 320, (int)(960 / 300) = 3, which is clamped to 2.
        final int value = first() + Math.min(2, Math.max(0, (int) (x * 3 / getWidth())));
        if (mode == 2) {
          AppUtils.playerCount = value;
          // two against two needs four players
          if (value < 4) {
            AppUtils.teamMode = false;
          }
        } else {
          AppUtils.computerLevel = value;
        }
      }
      invalidate();
      // the screen redraws its texts and the controls that depend on this one
      if (AppUtils.rootView.currentScreen != null) {
        // refresh runs for every mode, not only for a language change.
        AppUtils.rootView.currentScreen.refresh();
        if (mode == 1) {
          redraw(AppUtils.rootView.currentScreen);
        }
      }
      // Reporting a click lets accessibility services treat the touch as a click.
      performClick();
    } catch (final Throwable e) {
      AppUtils.logDebug("tSp_T", e.getMessage());
    }
    return true;
  }

  // after a language change every text of the screen is drawn again
  private static void redraw(final View view) {
    // Invalidates this view and, through recursion, every descendant of a ViewGroup.
    view.invalidate();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        redraw(((ViewGroup) view).getChildAt(i));
      }
    }
  }

  @Override
  public boolean performClick() {
    // Always returns true, whether or not a click listener ran.
    super.performClick();
    return true;
  }
}
