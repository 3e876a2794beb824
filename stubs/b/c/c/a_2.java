/*
 * Stand-in for the support library's permission check (its minified name): whether the app
 * holds a permission, as PackageManager reports it.
 */
package b.c.c;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
