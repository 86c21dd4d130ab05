// Stand-in for appcompat's AppCompatEditText, which the app extends; the framework EditText does the work.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.EditText;

/**
 * Only the Context constructor; appcompat's class also has AttributeSet constructors and
 * background tinting.
 */
public class AppCompatEditText extends EditText {
    public AppCompatEditText(Context context) {
        super(context);
    }
}
