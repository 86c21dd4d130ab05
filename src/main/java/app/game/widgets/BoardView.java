package app.game.widgets;

import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.ScrollView;

import java.util.List;

import app.cardgame.AppUtils;

public final class BoardView extends ScrollView {
  public BoardView(final View panel, final float w, final float h) {
    super(AppUtils.rootView.getContext());
  }

  public void setEntries(final List<NsdServiceInfo> entries) {
  }

  public void reset() {
  }
}
