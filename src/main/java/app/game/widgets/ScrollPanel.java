/*
 * A vertical scroll view holding one linear list. setImages rebuilds the list with a row per file
 * path: a size-by-size thumbnail, a small gap and the file's name. Each row's click handler casts
 * the panel given to the constructor to BaseScreen and passes it the full path through onMessage.
 */
package app.game.widgets;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.List;

import app.cardgame.AppUtils;
import gam.kin.pka.overlay.BaseScreen;

/**
 * A scrolling list of pictures, each row a thumbnail and the file name. A tap on a row calls the
 * panel's onMessage with the file's path.
 */
public final class ScrollPanel extends ScrollView {

  /**
   * Held as a plain View but cast to BaseScreen on every row click. If it is another type, the
   * cast fails and the failure is only logged.
   */
  private final View panel;

  private LinearLayout list = null;

  public ScrollPanel(final View panel) {
    super(AppUtils.rootView.getContext());
    this.panel = panel;
    try {
      list = AppUtils.createLinearLayout(this, ViewGroup.LayoutParams.MATCH_PARENT, true);
    } catch (final Throwable e) {
      AppUtils.logDebug("tSh_", e.getMessage());
    }
  }

  // one row for each file, the thumbnail size high
  public void setImages(final List<String> files, final float size) {
    try {
      // Earlier rows are removed, so each call replaces the list rather than adding to it.
      list.removeAllViews();
      for (final String path : files) {
        // Each row is the thumbnail's height plus a fifth of the button size.
        final LinearLayout row = AppUtils.createHorizontalLayout(list, size + AppUtils.buttonSize / 5f);
        // Every thumbnail is decoded while the list is built, on the calling thread, scaled to
        // size by size.
        final Bitmap thumb = AppUtils.decodeFileScaled(path, (int) size, (int) size);
        AppUtils.createImageView(row, 0, 0, size, size, 0, thumb, false);
        AppUtils.addSpacer(row, AppUtils.baseTextSize / 2f);
        // Only the last part of the path is shown, while the click still passes the full path.
        AppUtils.createTextView(row, 0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, new File(path).getName(), 1, false);
        row.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(final View v) {
            // path is the loop variable captured for this row, so each row reports its own file.
            try {
              ((BaseScreen) panel).onMessage(path);
            } catch (final Throwable e) {
              AppUtils.logDebug("tSh_C", e.getMessage());
            }
          }
        });
      }
    } catch (final Throwable e) {
      AppUtils.logDebug("tSh_S", e.getMessage());
    }
  }
}
