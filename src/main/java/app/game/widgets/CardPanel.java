package app.game.widgets;

import android.view.View;

import app.cardgame.AppUtils;

public final class CardPanel extends View {
  public CardPanel(final View panel, final float w, final int mode) {
    super(AppUtils.rootView.getContext());
  }
}
