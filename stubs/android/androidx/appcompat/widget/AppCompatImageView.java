// Stand-in for appcompat's AppCompatImageView, which the app extends; the framework ImageView does the work.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * Only the Context constructor; appcompat's class also has AttributeSet constructors and image
 * tinting.
 */
public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context) {
        super(context);
    }
}
