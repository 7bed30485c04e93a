/*
 * Subclasses supply the three outcome callbacks, and checkPermissions decides which one runs.
 * Below Android 6 it calls ignore. When every permission is held it calls authorized at once;
 * otherwise it keeps the runnable and asks the activity for the missing permissions. The
 * activity's result then has to be passed to recheckPermissions, which reports the first denial or
 * calls authorized with the kept runnable.
 */
package lyn.com.sdklib.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks runtime permissions on UnityPlayer.currentActivity and reports the outcome through the
 * three callbacks.
 */
public abstract class PermissionsManager {
    /**
     * The same code goes to every request and callback, including the ignore and authorized paths
     * that never ask.
     */
    private static final int REQUEST_CODE = 0x5d;
    private Runnable runnable;

    public abstract void authorized(int requestCode, Runnable runnable);

    /**
     * @param lacksPermissions last segment of the first denied permission, the name of its text
     */
    public abstract void noAuthorization(int requestCode, String lacksPermissions);

    public abstract void ignore(int requestCode, Runnable runnable);

    public void checkPermissions(Runnable runnable, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ignore(REQUEST_CODE, runnable);
            return;
        }
        Activity activity = UnityPlayer.currentActivity;
        List<String> lacks = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                lacks.add(permission);
            }
        }
        if (lacks.isEmpty()) {
            authorized(REQUEST_CODE, runnable);
        } else {
            // Only the latest pending runnable is kept; a second request before the result
            // replaces it.
            this.runnable = runnable;
            // Only the missing permissions are requested. Example: of two checked permissions with
            // one held, one is requested.
            activity.requestPermissions(lacks.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void recheckPermissions(int requestCode, String[] permissions, int[] grantResults) {
        // Stops at the first denied entry, in the order the result gives.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Example: android.permission.WRITE_EXTERNAL_STORAGE becomes
                // WRITE_EXTERNAL_STORAGE.
                noAuthorization(requestCode, permissions[i].substring(permissions[i].lastIndexOf('.') + 1));
                return;
            }
        }
        authorized(requestCode, runnable);
    }

    /**
     * Opens the system details page for this app, where the user can grant permissions by hand.
     */
    public static void startAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }
}
