// Stand-in for androidx.core's ActivityCompat: only the call the app makes, handed on to the
// framework's Activity.requestPermissions.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * No API-level check, unlike androidx, which answers the request itself before API 23.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
