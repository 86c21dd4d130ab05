// Ad service stand-in (no ad network here): loadAd reports a loaded blank ad of the chosen size
// to the listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        float d = getResources().getDisplayMetrics().density;
        setLayoutParams(new LayoutParams((int) (size.width * d), (int) (size.height * d)));
        setBackgroundColor(0xff808080);
    }

    public void setAdUnitId(String unitId) {}

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Unlike the real AdView, nothing is requested and onAdFailedToLoad is never called.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        listener = null;
        setVisibility(View.GONE);
    }
}
