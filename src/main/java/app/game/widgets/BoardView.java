/*
 * Lists discovered network services as tappable text rows in a vertical scroll view. setEntries
 * copies the names on the caller's thread, then rebuilds the rows on the main looper. A tap
 * highlights that row and passes its name to the panel, which is cast to BaseScreen. reset clears
 * the rows directly on whatever thread calls it.
 */
package app.game.widgets;

import android.graphics.Color;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.cardgame.AppUtils;
import gam.kin.pka.overlay.BaseScreen;

/**
 * The list of tables found, one row per service name without the "durak_" prefix. A tap on a
 * row marks it and passes its name to the owning screen's onMessage.
 */
public final class BoardView extends ScrollView {

  //-----------------------------------------------------------------------

  // the screen that gets the chosen name

  private final View panel;

  // the rows

  private final LinearLayout list;

  /**
   * rowWidth is the w argument, while rowHeight comes from AppUtils.buttonSize, so every row is as
   * tall as a button.
   */
  private final float rowWidth, rowHeight;

  //-----------------------------------------------------------------------

  public BoardView(final View panel, final float w, final float h)
  {
    // The context comes from AppUtils.rootView, so rootView must be set before any BoardView is
    // built.
    super(AppUtils.rootView.getContext());

    this.panel = panel;
    this.list = new LinearLayout(getContext());
    this.rowWidth = w;
    this.rowHeight = AppUtils.buttonSize;

    // A failure here is only logged, and the view may then have no inner list attached.
    try {
      list.setOrientation(LinearLayout.VERTICAL);
      addView(list);
    } catch (final Throwable e) {
      AppUtils.logDebug("tBv_", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // show the services found; may be called from any thread

  public void setEntries(final List<NsdServiceInfo> entries)
  {
    try {
      // The names are taken now, because the caller keeps changing its list.
      final List<String> names = new ArrayList<>();

      for (final NsdServiceInfo si : entries) {
        // Every name loses its first six characters, so "durak_Anna" becomes "Anna". A name
        // shorter than six characters throws, which is caught at the outer catch, and the whole
        // update is dropped.
        names.add(si.getServiceName().substring("durak_".length()));
      }

      // Posts run in order on the main thread, so the rows always end up showing the list from the
      // last call.
      new Handler(getContext().getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          try {
            // The old rows are removed first, so each rebuild replaces the rows instead of adding
            // to them. It also clears any earlier highlight.
            list.removeAllViews();

            for (final String name : names) {
              final TextView row = AppUtils.createTextView(list, 0, 0, rowWidth, rowHeight, name, 1, false);
              row.setGravity(Gravity.CENTER_VERTICAL);

              // The listener captures this row and its name, so a tap reports the name as it was
              // when the rows were built.
              row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  select(row, name);
                }
              });
            }
          } catch (final Throwable e) {
            AppUtils.logDebug("tBv_SR", e.getMessage());
          }
        }
      });
    } catch (final Throwable e) {
      AppUtils.logDebug("tBv_S", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // mark the tapped row and report its name

  private void select(final TextView row, final String name)
  {
    try {
      for (int i = 0; i < list.getChildCount(); i++) {
        // Every other row is reset to transparent, so only one row is ever marked at a time.
        list.getChildAt(i).setBackgroundColor(list.getChildAt(i) == row ? 0x60ffe0b0 : Color.TRANSPARENT);
      }

      ((BaseScreen) panel).onMessage(name);
    } catch (final Throwable e) {
      // If panel is not a BaseScreen, the cast fails and is logged here, after the highlight has
      // already changed.
      AppUtils.logDebug("tBv_C", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

  // empty the list

  public void reset()
  {
    try {
      // Unlike setEntries, this is not posted to the main looper, so it must be called from the UI
      // thread.
      list.removeAllViews();
    } catch (final Throwable e) {
      AppUtils.logDebug("tBv_R", e.getMessage());
    }
  }

  //-----------------------------------------------------------------------

}
