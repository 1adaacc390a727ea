// Stand-in for the Android Support Library's ActivityCompat (com.android.support:support-compat),
// which no reachable registry serves. It hands on to the framework's own call.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
