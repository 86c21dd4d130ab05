package app.game.widgets;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import app.cardgame.AppUtils;
import app.cardgame.R;

/**
 * Header row whose layout is picked once by the mode passed to the constructor. Image buttons get
 * this object as their listener, so their clicks arrive in onItemClick with the button kind as the
 * index.
 */
public final class GameControls extends RelativeLayout implements AppUtils.ItemClickListener {

  //-----------------------------------------------------------------------

  // which layout variant is currently displayed?
  // 0 = nothing
  // 1 = two image buttons and a spinner
  // 2, 3 = a spinner
  // 4 = a toggling image button
  // 5 = a cycling image button and a small image button

  private int mode = 0;

  // image button of modes 4 and 5
  private InfoTile button = null;

  // paint object for text drawing
  private Paint textPaint = null;

  // spinner of modes 2 and 3
  private CardPanel panel = null;

  //-----------------------------------------------------------------------

  // constructor

  public GameControls (final float width, final int mode)
  {
    super(AppUtils.rootView.getContext());

    // Even a transparent background counts as a background, which Android needs before a layout's
    // onDraw runs for the header text.
    try {
      // this container is transparent
      setBackgroundColor(Color.TRANSPARENT);

      // columnWidth is one seventh of the width, gap one fifth of a slot. Example: width 700 and
      // buttonSize 50 give columnWidth 100 and gap 10.
      // dimensions of the children views
      final float columnWidth = width / 7.0f;
      final float gap = AppUtils.buttonSize / 5.0f;

      this.mode = mode;

      switch (mode) {
        case 1 :

          // width of the two image buttons
          final float buttonWidth = (float) (columnWidth * 1.5 - gap);

          // both image buttons report their clicks to this container
          AppUtils.createPanel(this, this, 0, 0, buttonWidth, AppUtils.buttonSize, 4,
              R.drawable.but_1);

          // With columnWidth 100 and gap 10 both buttons are 140 wide, at 0 and 150, leaving a gap.
          // The spinner covers the last four sevenths, 300 to 700.
          AppUtils.createPanel(this, this, columnWidth * 1.5f, 0, buttonWidth, AppUtils.buttonSize, 5,
              R.drawable.but_2);

          // The spinner is not kept in panel, so refresh() does not redraw it in this mode.
          AppUtils.createSpinner(this, null, columnWidth * 3.0f, 0, columnWidth * 4.0f, AppUtils.buttonSize, 1);

          break;

        case 2:

          panel = AppUtils.createSpinner(this, null, columnWidth *3.0f, 0, columnWidth * 4.0f, AppUtils.buttonSize, 2);

          break;

        case 3:

          panel = AppUtils.createSpinner(this, null, columnWidth *3.0f, 0, columnWidth * 4.0f, AppUtils.buttonSize, 3);

          break;


        case 4:

          // button toggling between kinds 7 and 8
          button = AppUtils.createPanel(this, this, columnWidth * 3.0f, 0.0f, columnWidth * 4.0f, AppUtils.buttonSize,
          (AppUtils.sortMode == 1) ? 7 : 8,
              R.drawable.but_1);

          break;

        case 5:

          // initial button kind from the label index
          int kind = 11;

          //noinspection ConstantConditions
          switch (AppUtils.linkType) {
            case 1:
              kind = 12;

              break;

            case 2:
              kind=13;

              break;

            case 3:
              kind=14;

              break;
          }

          // The width leaves room for the square button plus a gap. Example: 400 - 50 - 10
          // = 340, covering 300 to 640, with the square at 650 to 700.
          button = AppUtils.createPanel(this, this, columnWidth * 3.0f, 0, columnWidth * 4.0f - AppUtils.buttonSize - gap,
              AppUtils.buttonSize, kind, R.drawable.but_2);

          // A square button of kind 3, flush with the right edge.
          AppUtils.createPanel(this, this, width - AppUtils.buttonSize, 0, AppUtils.buttonSize, AppUtils.buttonSize,
              3, R.drawable.but_r);

          break;
      }//switch
    } catch (final Throwable e) {
      AppUtils.logDebug("tCo_", e.getMessage());
    }
  }
  //-----------------------------------------------------------------------

  public int getButtonState()
  {
    int res = 0;

    try {
      // Only mode 5's cycling button has a state. Every other mode, a missing button or a failure
      // gives 0.
      if (5 == mode) {
        if (button != null) {
          res = button.getKind();
        }
      }
      return res;
    } catch (final Throwable e) {
      AppUtils.logDebug("tCo_GB", e.getMessage());
    }

    return 0;
  }

  //-----------------------------------------------------------------------

  // clicked on an image button?

  @Override
  public void onItemClick(final View view, final int kind)
  {
    // The index is the clicked button's kind. Cycling cases replace the kind, so the next click
    // lands in the next case: 11 to 12 or 14 depending on build variant, then 13, then back to 11.
    switch (kind) {
      case 5:

        try {
          AppUtils.rootView.openPhotoPicker();
        } catch (final Throwable e) {
          AppUtils.logDebug("tCo_B", e.getMessage());
        }

        break;

      case 11:

        try {
          if (AppUtils.getBuildVariant() == 1) {
            ((InfoTile) view).setKind(12);
          }
          else {
            ((InfoTile) view).setKind(14);
          }
        } catch (final Throwable e) {
          AppUtils.logDebug("tCo_B", e.getMessage());
        }

        break;

      case 12:
      case 14:
        try {
          ((InfoTile) view).setKind(13);
        } catch (final Throwable e) {
          AppUtils.logDebug("tCo_B", e.getMessage());
        }

        break;

      case 13:
        try {
          ((InfoTile) view).setKind(11);
        } catch (final Throwable e) {
          AppUtils.logDebug("tCo_B", e.getMessage());
        }

        break;

      case 7:

        try {
          // The global is changed along with the kind: kind 8 goes with sortMode 0, kind 7 with
          // 1.
          AppUtils.sortMode=0;
          ((InfoTile) view).setKind(8);
        } catch (final Throwable e) {
          AppUtils.logDebug("tCo_B", e.getMessage());
        }

        break;

      case 8:

        try {
          AppUtils.sortMode = 1;
          ((InfoTile) view).setKind(7);
        } catch (final Throwable e) {
          AppUtils.logDebug("tCo_B", e.getMessage());
        }

        break;

      case 3:

        try {
          if (AppUtils.rootView == null) {
            return;
          }

          // When upgradeFlag is set, the click goes to the upgrade path instead of being forwarded
          // with the same view and index.
          if (AppUtils.upgradeFlag_) {
            AppUtils.rootView.onUpgrade();
          }
          else {
            if (AppUtils.rootView.currentScreen != null) {
              AppUtils.rootView.currentScreen.onItemClick(view, kind);
            }
          }
        } catch (final Throwable e) {
          AppUtils.logDebug("tCo_B", e.getMessage());
        }

        break;

      case 4:

        // links to game descriptions
        try {
          // English page by default. Language indices without their own case keep it.
          String url = "http://en.wikipedia.org/wiki/Durak";

          switch (Strings.language) {
            case 1: /*"uk"*/
                url = "http://uk.wikipedia.org/wiki/%D0%94%D1%83%D1%80%D0%B5%D0%BD%D1%8C_%28%D0%BA%D0%B0%D1%80%D1%82%D0%B8%29";
                break;

            case 2: /*"be"*/
                url = "http://be.wikipedia.org/wiki/%D0%94%D1%83%D1%80%D0%B0%D0%BD%D1%8C,_%D0%BA%D0%B0%D1%80%D1%82%D0%B0%D1%87%D0%BD%D0%B0%D1%8F_%D0%B3%D1%83%D0%BB%D1%8C%D0%BD%D1%8F";
                break;

            case 7: /*"et"*/
                url = "http://et.wikipedia.org/wiki/Turakas";
                break;

            case 15: /*"lv"*/
              url = "http://lv.wikipedia.org/wiki/C%C5%ABkas_%28k%C4%81r%C5%A1u_sp%C4%93le%29";
              break;

            case 17: /*"nl"*/
              url = "http://nl.wikipedia.org/wiki/Doerak_%28kaartspel%29";
              break;

            case 16: /*"lt"*/
              url = "http://lt.wikipedia.org/wiki/Durnius_%28kort%C5%B3_%C5%BEaidimas%29";
              break;

            case 24: /*"ru"*/
              url = "http://ru.wikipedia.org/wiki/%D0%94%D1%83%D1%80%D0%B0%D0%BA_%28%D0%BA%D0%B0%D1%80%D1%82%D0%BE%D1%87%D0%BD%D0%B0%D1%8F_%D0%B8%D0%B3%D1%80%D0%B0%29";
              break;

            case 9: /*"fr"*/
              url = "http://fr.wikipedia.org/wiki/Durak";
              break;

            case 8: /*"fi"*/
              url = "http://fi.wikipedia.org/wiki/Durak_%28korttipeli%29";
              break;

            case 26: /*"ja"*/
              url = "http://ja.wikipedia.org/wiki/%E3%83%89%E3%82%A5%E3%83%A9%E3%83%BC%E3%82%AF";
              break;

            case 21: /*"es"*/
              url = "http://es.wikipedia.org/wiki/Durak";
              break;

            case 22: /*"sv"*/
              url = "http://sv.wikipedia.org/wiki/Durak";
              break;

            case 10: /*"de"*/
              url = "http://de.wikipedia.org/wiki/Durak_%28Kartenspiel%29";
              break;

            case 18: /*"pl"*/
              url = "http://pl.wikipedia.org/wiki/Dure%C5%84";
              break;

            default:
              break;
          }

          // If no app can open the link, the exception is only logged.
          getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (final Throwable e) {
          AppUtils.logDebug("tCo_B", e.getMessage());
        }

        break;
    }
  }

  //-----------------------------------------------------------------------

  // redraw the children and this container

  public void refresh()
  {
    try {
      // panel is set only in modes 2 and 3, button only in 4 and 5, so either may be null.
      if (panel != null) {
        panel.invalidate();
      }

      if (button != null) {
        button.invalidate();
      }

      invalidate();
    } catch (final Throwable e) {
      AppUtils.logDebug("tCo_I", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // decoration for headers

  @Override
  public void onDraw(final Canvas canvas)
  {
    try {
      // Created on the first draw and reused afterwards.
      if (textPaint == null) {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(0xffffe0b0);

        textPaint.setTextSize(AppUtils.baseTextSize);
      }

      String header = "";

      // Mode 0 and unknown modes draw an empty string.
      switch (mode) {
      case 1:
        // no header text in this mode
        return;

      case 2:
        header = Strings.get(9);
        break;

      case 3:
        header = Strings.get(62);
        break;

      case 4:
        header = Strings.get(6);
        break;

      case 5:
        header = Strings.get(10);
        break;

      default:
        break;
      }

      // text above the panels

      canvas.drawText(header, 0, AppUtils.baseTextSize + AppUtils.buttonSize / 5.0f, textPaint);
    } catch (final Throwable e) {
      AppUtils.logDebug("tCo_D", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

}
