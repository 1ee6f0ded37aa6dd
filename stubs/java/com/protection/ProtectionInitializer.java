// Stand-in for the app-protection library's com.protection.ProtectionInitializer, which can't be
// had here. A plain stand-in: initializing the protection for an activity does nothing.
package com.protection;

import android.app.Activity;

public class ProtectionInitializer {
    public static void init(Activity activity) {
    }
}
