package app.game.widgets;

import android.view.View;
import android.widget.ScrollView;

import app.cardgame.AppUtils;

public final class ScrollPanel extends ScrollView {
  public ScrollPanel(final View panel) {
    super(AppUtils.rootView.getContext());
  }
}
