package util;

import android.app.Activity;

/**
 * Setup run when the main screen is created. Nothing on the screen depends on it, so it does
 * nothing.
 */
public class AppSetup {

    public static void init(Activity activity) {
    }
}
