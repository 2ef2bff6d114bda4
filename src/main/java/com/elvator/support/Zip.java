/*
 * Packs a list of files into one zip, naming each entry by the file's bare name. It also unpacks a
 * zip into a directory and creates parent folders as the entries need them. Both directions stream
 * bytes through the shared copy helper with an 8 KB buffer.
 */
package com.elvator.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 压缩与解压：文件平铺在压缩包根目录下。
 */
public class Zip {

	public static void zipFiles(File[] files, File zipFile) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File f : files) {
				// Only the file name is kept, so two inputs with the same name in different
				// folders give a duplicate entry, which ZipOutputStream rejects with a
				// ZipException.
				zos.putNextEntry(new ZipEntry(f.getName()));
				try (InputStream is = new FileInputStream(f)) {
					copy(is, zos);
				}
				zos.closeEntry();
			}
		}
	}

	/**
	 * 解压到 destDir。
	 */
	public static void upZipFile(File zipFile, String destDir) throws IOException {
		File dir = new File(destDir);
		dir.mkdirs();
		String dirPath = dir.getCanonicalPath();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(dir, entry.getName());
				String outPath = out.getCanonicalPath();
				// An entry whose canonical path is neither the target folder nor beneath it, such
				// as "../a.txt", aborts with IOException; files already extracted stay on disk.
				if (!outPath.equals(dirPath) && !outPath.startsWith(dirPath + File.separator)) {
					throw new IOException("Entry is outside of the target dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					copy(zis, os);
				}
			}
		}
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) > 0) {
			os.write(buffer, 0, len);
		}
	}
}
