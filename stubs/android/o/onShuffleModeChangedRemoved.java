// Stand-in for androidx ContextCompat's permission check.
package o;

import android.content.Context;
import android.os.Process;

public class onShuffleModeChangedRemoved {
    public static int onNavigationEvent(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
