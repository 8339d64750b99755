package util;

import android.app.Activity;

/**
 * Setup run when the main screen is created. The first commit does not show what it did, and
 * nothing on the screen depends on it, so it does nothing.
 */
public class AppSetup {

    public static void init(Activity activity) {
    }
}
