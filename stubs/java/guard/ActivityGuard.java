// Stand-in for the app-protection library's guard.ActivityGuard, which can't be had here.
// A plain stand-in: installing the guard on an activity does nothing.
package guard;

import android.app.Activity;

public class ActivityGuard {
    public static void install(Activity activity) {
    }
}
