package app.game.widgets;

import android.widget.RelativeLayout;

import app.cardgame.AppUtils;

public final class PreviewView extends RelativeLayout {
  public PreviewView(final float w, final float h) {
    super(AppUtils.rootView.getContext());
  }

  public String getDeviceTag() {
    return AppUtils.deviceTag;
  }
}
