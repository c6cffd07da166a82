package fr.vellator.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ListHelper;
import unnamed.PackageFlagsApi33;
import unnamed.SelfPermissions;

public final class PermissionHelper {
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (SelfPermissions.check(context, permission) != 0) {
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
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageFlagsApi33.permissionFlags());
            } else {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            }

            permissions = packageInfo != null ? packageInfo.requestedPermissions : null;
        } catch (Exception e) {
            permissions = null;
        }

        if (permissions != null && permissions.length != 0) {
            List requested = ListHelper.listOf(Arrays.copyOf(permissions, permissions.length));
            if (new ArrayList<>(requested).contains(permission)) {
                return true;
            }
        }

        return false;
    }
}
