// Stand-in for the androidx permission check the app was built against (ContextCompat's
// checkSelfPermission); androidx is not served by the registries here.
package b.e.d;

import android.content.Context;

public final class a_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
