package app.game.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import app.cardgame.AppUtils;

/**
 * Text field with a transparent background and a frame drawn over it.
 */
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
      setBackgroundColor(0);
    } catch (final Throwable oo) {
      AppUtils.logDebug("tEt_", oo.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // read the text

  public String getTextValue()
  {
    String ii = "";

    try {
      // getText may return null, which yields an empty string. A failure also yields an empty
      // string.
      final Editable sbuff = getText();

      if (sbuff != null) {
        ii = sbuff.toString();
      }

      return ii;
    } catch (final Throwable jll) {
      AppUtils.logDebug("tEt_GT", jll.getMessage());
    }

    return "";
  }

  //-----------------------------------------------------------------------

  // change the text

  public void setTextValue(final String otput)
  {
    try {
      setText(otput);
    } catch (final Throwable ppe) {
      AppUtils.logDebug("tEt_ST", ppe.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  @Override
  public void onDraw(final Canvas canvas)
  {
    try {
      // The frame is drawn after the text so it lies on top. bounds is reused to avoid an
      // allocation per draw.
      super.onDraw(canvas);

      AppUtils.drawFrame(0, 0, this.getWidth(), this.getHeight(), canvas, bounds);
    } catch (final Throwable ds7) {
      AppUtils.logDebug("tEt_D", ds7.getMessage());
    }
  }

  //-----------------------------------------------------------------------

}
