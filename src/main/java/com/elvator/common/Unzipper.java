package com.elvator.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper {

  /**
   * Extracts into the elvator folder on external storage. Returns false on an IOException; files
   * already written stay in place.
   */
  public static boolean unzip(final Context ctx, final InputStream is) {
    final String SDCARD = Util.getExternalStorageDirectory(ctx) + "/elvator/";
    ZipEntry entry;
    String entryName, newDir, fileName;
    int count;
    byte[] buf = new byte[16384];
    try {
      ZipInputStream zip = new ZipInputStream(is);
      final String basePath = new File(SDCARD).getCanonicalPath();

      while ((entry = zip.getNextEntry()) != null) {
        if (!entry.isDirectory()) {
          entryName = entry.getName();
          newDir = new File(SDCARD + entryName).getCanonicalPath();
          // Entries whose canonical path leaves the base folder are skipped silently and do not
          // affect the return value.
          if (!isInside(basePath, newDir)) {
            continue;
          }
          fileName = newDir.substring(newDir.lastIndexOf("/") + 1);
          newDir = newDir.substring(0, newDir.lastIndexOf("/"));
          new File(newDir).mkdirs();
          File outfile = new File(newDir, fileName);
          outfile.createNewFile();
          FileOutputStream fout = new FileOutputStream(outfile);
          while ((count = zip.read(buf)) > 0) {
            fout.write(buf, 0, count);
          }
          fout.close();
        } else {
          File file = new File(SDCARD + entry.getName());
          if (!isInside(basePath, file.getCanonicalPath())) {
            continue;
          }
          file.mkdir();
        }
      }
      return true;
    } catch (IOException ex) {
      ex.printStackTrace();
      return false;
    }
  }

  private static boolean isInside(String basePath, String path) {
    // The separator stops a sibling such as /x/dianmingfoo matching the base /x/elvator. Only an
    // exact match or a real child is inside.
    return path.equals(basePath) || path.startsWith(basePath + File.separator);
  }
}
