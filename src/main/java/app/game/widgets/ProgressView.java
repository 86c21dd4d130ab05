package app.game.widgets;

import android.view.View;

import app.cardgame.AppUtils;

public final class ProgressView extends View {
  public ProgressView(final float x, final float y, final float w, final float h) {
    super(AppUtils.rootView.getContext());
  }

  public void setActive(final boolean active) {
  }
}
