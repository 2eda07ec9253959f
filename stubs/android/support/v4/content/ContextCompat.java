// Stand-in for the support library's ContextCompat (android.support.v4.content.ContextCompat):
// permission checks go to the context itself.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike the support library.
        return context.checkSelfPermission(permission);
    }
}
