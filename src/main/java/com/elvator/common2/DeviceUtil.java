/*
 * Static device helpers: the ANDROID_ID string, and a list of external storage paths built from
 * the primary storage directory and the app's per-volume files directories.
 */
package com.elvator.common2;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public class DeviceUtil {
    /**
     * 设备标识：系统的ANDROID_ID。
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 所有外部存储卡的根目录：主存储在前，其后是各可移除存储卡。
     * includeAppDirs为真时返回应用在各卡上的专属目录，否则返回卡的根目录。
     */
    public static String[] getAllExternalStorageDirectories(Context context, boolean includeAppDirs) {
        // Insertion order is kept and duplicates are dropped, so a card root that is both added
        // directly and derived from an app directory appears only once.
        Set<String> roots = new LinkedHashSet<String>();
        if (!includeAppDirs) {
            roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                // The framework may return null entries for volumes that are not available, and
                // these are skipped.
                if (dir == null) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                int index = path.indexOf("/Android/data/");
                // Without app dirs, the path is cut before "/Android/data/", so
                // "/storage/X/Android/data/pkg/files" becomes "/storage/X". A path without that
                // segment is kept whole.
                roots.add(includeAppDirs || index < 0 ? path : path.substring(0, index));
            }
        }
        return roots.toArray(new String[0]);
    }
}
