/*
 * Replacement for the support library's ContextCompat, which the registries here do not serve:
 * only the member the app calls, handed on to the framework's Context method.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
