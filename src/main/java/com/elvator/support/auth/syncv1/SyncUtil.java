/*
 * Helpers for local sync storage and gzip packing of strings. syncDir prepares a folder under the
 * app's files directory, while compressToByte and uncompressToString convert between a string and
 * gzip bytes.
 */
package com.elvator.support.auth.syncv1;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SyncUtil {

    /**
     * Recurses into subdirectories but deletes only plain files, so the directories themselves
     * stay in place.
     */
    private static boolean deleteDir(File pFile) {
        if (pFile.isDirectory()) {
            String[] children = pFile.list();
            for (int i = 0, len = children.length; i < len; i++) {
                if (!deleteDir(new File(pFile, children[i]))) return false;
            }
        } else {
            pFile.delete();
        }
        return true;
    }

    /**
     * An existing folder has its files removed and its subfolders kept; a missing folder is
     * created.
     */
    public static File syncDir(Context mCtx, String folder) {
        File dir = new File(mCtx.getFilesDir() + File.separator + folder);
        if(dir.exists()) {
            SyncUtil.deleteDir(dir);
        } else {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Null or empty input gives null. An unsupported charset raises an IOException, which is
     * printed, and whatever the buffer holds at that point is returned.
     */
    public static byte[] compressToByte(String str, String charset) {
        if (str == null || str.length() == 0) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes(charset));
            // Closing finishes the gzip stream and writes its trailer, so it must happen before
            // the buffer is read.
            gzip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return out.toByteArray();
    }

    /**
     * Null or empty input yields null, and so do bytes that cannot be decompressed.
     */
    public static String uncompressToString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        GZIPInputStream ungzip = null;
        try {
            ungzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int n;
            // read returns -1 at end of stream, so a zero-length read keeps the loop going.
            while ((n = ungzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            // toString()使用平台默认编码，也可以显式的指定如toString("GBK")
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (ungzip != null) {
                try {
                    ungzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return out.toString();
    }
}
