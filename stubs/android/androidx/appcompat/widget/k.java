// Stand-in for appcompat's EditText subclass the app extends; the framework EditText does the work.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.EditText;

public class k extends EditText {
    public k(Context context) {
        super(context);
    }
}
