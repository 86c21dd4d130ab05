package app.game.widgets;

import android.view.View;

import app.cardgame.AppUtils;

public final class SliderView extends View {
  public SliderView(final float w, final float h, final int mode) {
    super(AppUtils.rootView.getContext());
  }

  public void update() {
  }
}
