/*
 * Gates an action behind a runtime permission, explaining the need in a dialog before the system
 * prompt appears.
 */
package com.zaltevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsUtils {

    /**
     * Returns true when the permission is granted. Otherwise shows why it is needed, asks for it
     * through the activity on OK, calls onCancel (when given) on Cancel, and returns false.
     */
    public static boolean checkAndRequest(final Activity activity, final String permission, final int requestCode,
                                          String message, DialogInterface.OnClickListener onCancel) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The dialog does not block, so false means "not yet" rather than "denied". The caller
        // learns the outcome later through onRequestPermissionsResult with this requestCode, or
        // through onCancel.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request goes through the activity, so the result comes back to the
                        // activity's onRequestPermissionsResult, which HomeActivity passes on to
                        // its fragments.
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, onCancel)
                .show();
        return false;
    }
}
