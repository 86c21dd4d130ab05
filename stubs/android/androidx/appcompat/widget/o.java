// Stand-in for appcompat's ImageView subclass the app extends; the framework ImageView does the work.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.ImageView;

public class o extends ImageView {
    public o(Context context) {
        super(context);
    }
}
