/*
 * Provides file and compression helpers for the sync code. syncDir resolves a named folder under
 * the app's private files directory. If the folder exists, it clears the files inside it;
 * otherwise it creates it. The compress and uncompress methods convert between a string and GZIP
 * bytes and print any IOException instead of throwing it.
 */
package com.elvator.support.auth.sync;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SyncUtil {
	
	/**
	 * Recurses into subdirectories and deletes only plain files, so the directory tree itself,
	 * including dir, is left in place.
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		else 
			dir.delete();
		return true;
	}
	
	/**
	 * 同步目录
	 */
	public static File syncDir(Context context, String dir) {
		// The result is the folder under getFilesDir(); for example, "notesync" gives
		// <filesDir>/notesync.
		File f = new File(context.getFilesDir() + File.separator + dir);
		// An existing folder is reused after its files are removed, so callers that list it
		// afterwards see only files they write themselves.
		if (f.exists())
			deleteDir(f);
		else
			f.mkdirs();
		return f;
	}
	
    public static byte[] compressToByte(String str, String charset) {
        // Null or empty input gives null rather than an empty GZIP stream.
        if (str == null || str.length() == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip;
        try {
            gzip = new GZIPOutputStream(out);
            // str.getBytes(charset) throws UnsupportedEncodingException, an IOException, for an
            // unknown charset name. That is caught below, and whatever bytes the stream had
            // already written are returned.
            gzip.write(str.getBytes(charset));
            // Closing finishes the GZIP trailer; the bytes in out are only a complete archive
            // after this.
            gzip.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return out.toByteArray();
    }
    
    /**
     * Returns null for null or empty input, or when the bytes cannot be decompressed. The result is decoded with the platform default
     * charset, not a caller-supplied one.
     */
    public static String uncompressToString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        GZIPInputStream unzip = null;
        try {
            unzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int n;
            // read returns -1 at end of stream, so the loop copies up to 256 decompressed bytes
            // per pass until the data runs out.
            while ((n = unzip.read(buffer)) >= 0) {
            	out.write(buffer, 0, n);
            }
        } catch (IOException e) {
        	e.printStackTrace();
        	return null;
        } finally {
        	if (unzip != null) {
        		try {
        			unzip.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        }
        return out.toString();
    }
}
