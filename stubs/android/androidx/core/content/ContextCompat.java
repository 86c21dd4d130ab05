// Stand-in for androidx.core's ContextCompat: only the call the app makes, handed on to the
// framework's Context.checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {
    /**
     * Calls the API 23 framework method directly; androidx uses checkPermission with this
     * process's pid and uid.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
