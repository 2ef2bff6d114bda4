// Stand-in for com.xcheng.permission.EasyPermission (a library served only from JitPack, not reached
// here): the one member called, answered by the platform's own permission check.
package com.xcheng.permission;

import android.content.Context;
import android.content.pm.PackageManager;

public class EasyPermission {

    public static boolean isGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
