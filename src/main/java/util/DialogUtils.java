package util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/**
 * The loading dialog shown while a request runs.
 */
public class DialogUtils {

    /**
     * Returns the dialog already shown. Callers close it with cancel().
     */
    public static Dialog showProgressDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Cargando...");
        dialog.setIndeterminate(true);
        dialog.show();
        return dialog;
    }
}
