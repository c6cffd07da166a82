/*
 * Two static permission checks on a Context. hasAllPermissions asks whether every named permission
 * is granted right now. hasPermission asks only whether the app's package requests the permission,
 * by reading its requested-permissions list.
 */
package fr.vellator.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

public final class PermissionHelper {
    /**
     * An empty array returns true; the first permission not granted returns false.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        String[] permissions;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            // API 33 (TIRAMISU) added the PackageInfoFlags overload; older releases use the
            // int-flag form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS));
            } else {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            }

            permissions = packageInfo != null ? packageInfo.requestedPermissions : null;
        } catch (Exception e) {
            permissions = null;
        }

        if (permissions != null && permissions.length != 0) {
            if (Arrays.asList(permissions).contains(permission)) {
                return true;
            }
        }

        return false;
    }
}
