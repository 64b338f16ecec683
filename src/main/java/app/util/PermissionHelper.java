/*
 * Checks and requests one storage permission chosen by the request code, treating Android 10 and
 * later as always granted. checkPermission tests first and starts the system prompt only when the
 * permission is missing, so a false result means the answer comes later to the activity's
 * permission callback under the same request code.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The storage permissions, by the request codes the screens use: 12345 to write pictures, 13446
 * to read the player's photos. From Android 10 the app's own folders need no permission.
 */
public class PermissionHelper {

    private static String permissionFor(int requestCode) {
        // Any code other than 12345 asks for read access, not only 13446.
        return requestCode == 12345 ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public static boolean hasPermission(Context context, int requestCode) {
        // On Android 10 and later no system check is made at all.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, permissionFor(requestCode)) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when granted; otherwise asks for it, and the activity hears the answer. */
    public static boolean checkPermission(Activity activity, int requestCode) {
        if (hasPermission(activity, requestCode))
            return true;
        // The request code is passed through, so the activity's onRequestPermissionsResult
        // receives the same 12345 or 13446 and can tell the answers apart.
        ActivityCompat.requestPermissions(activity, new String[]{permissionFor(requestCode)}, requestCode);
        return false;
    }
}
