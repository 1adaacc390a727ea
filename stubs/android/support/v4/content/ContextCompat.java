// Stand-in for the Android Support Library's ContextCompat (com.android.support:support-compat),
// which no reachable registry serves. It hands on to the framework's own calls.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
