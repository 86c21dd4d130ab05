package app.game.widgets;

import android.view.View;

import app.cardgame.AppUtils;

public final class SelectorView extends View {
  public int selectedIndex = 0;

  public SelectorView(final float w, final float h, final int mode) {
    super(AppUtils.rootView.getContext());
  }
}
