/*
 * An edit text with a transparent background and a frame that AppUtils.drawFrame draws over it on
 * each draw, sized to the view's current width and height. getTextValue and setTextValue wrap the
 * editable text. Reading gives an empty string when there is no editable or an error occurs.
 */
package app.game.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import app.cardgame.AppUtils;

public final class TextInputField extends AppCompatEditText {

  //-----------------------------------------------------------------------

  // scratch rectangle for the frame drawing

  private final Rect bounds = new Rect();

  //-----------------------------------------------------------------------

  public TextInputField ()
  {
    super(AppUtils.rootView.getContext());
    try {
      // transparent background
      setBackgroundColor(Color.TRANSPARENT);
    } catch (final Throwable e) {
      AppUtils.logDebug("tEt_", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // read the text

  public String getTextValue()
  {
    String text = "";

    try {
      final Editable editable = getText();

      // getText may return null, in which case the empty default is returned.
      if (editable != null) {
        text = editable.toString();
      }

      return text;
    } catch (final Throwable e) {
      AppUtils.logDebug("tEt_GT", e.getMessage());
    }

    return "";
  }

  //-----------------------------------------------------------------------

  // change the text

  public void setTextValue(final String text)
  {
    try {
      setText(text);
    } catch (final Throwable e) {
      AppUtils.logDebug("tEt_ST", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  @Override
  public void onDraw(final Canvas canvas)
  {
    try {
      // The frame is drawn after the normal drawing, so it lies on top of the text.
      super.onDraw(canvas);

      // The live width and height are used, so the frame follows any resize.
      AppUtils.drawFrame(0, 0, this.getWidth(), this.getHeight(), canvas, bounds);
    } catch (final Throwable e) {
      AppUtils.logDebug("tEt_D", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

}
