/*
 * Static file helpers for external storage and assets. They copy a file through channels, write
 * and read text, choose a fixed JPEG path in the public Pictures directory, check the storage
 * mount state, create a folder under the storage root and save bitmaps as JPEG. saveBitmap chains
 * ExistSDCard, initPath("安卓图标") and finalSavePicture. Error handling differs:
 * moveFileToDownloadDirectory prints errors, writeContent returns false and saveBitmap returns
 * null. The getContent overloads and finalSavePicture throw IOException to the caller.
 */
package com.elvator.support.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.elvator.common.SessionManager;
import com.elvator.support.Fusion;
import com.elvator.support.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.UUID;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * Copies source into destiny, creating or truncating it. The source is only scheduled for
     * deletion when the JVM exits, so it stays on disk until then. IOExceptions are printed, not
     * thrown.
     */
    public static void moveFileToDownloadDirectory(File source, File destiny) {
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(destiny).getChannel();
            // Copies from position 0, asking for at most src.size() bytes.
            dst.transferFrom(src, 0, src.size());
            source.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each channel is closed in its own try, so a failed close of src still lets dst be
            // closed.
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dst != null) {
                try {
                    dst.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean writeContent(String filePath, String content) {
        try {
            // FileOutputStream truncates an existing file, and the text is encoded explicitly as
            // UTF-8.
            OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
            BufferedWriter writers = new BufferedWriter(os);
            try {
                writers.write(content);
            } finally {
                // close flushes the buffer. A failure in writing or closing is caught below and
                // reported as false.
                writers.close();
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * 从assets目录中读取文件
     *
     * @param context
     * @param path    assets目录下的路径
     * @return
     * @throws IOException
     */
    public static String getContent(Context context, String path) throws IOException {
        InputStream is = context.getAssets().open(path);
        StringBuffer buffer = new StringBuffer();
        // InputStreamReader without a charset decodes with the platform default, unlike the File
        // overload's explicit UTF-8.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            String line = reader.readLine();
            while (line != null) {
                // readLine strips line terminators and nothing is put back, so an asset holding
                // "a\nb" is returned as "ab".
                buffer.append(line);
                line = reader.readLine();
            }
        } finally {
            reader.close();
            is.close();
        }

        return buffer.toString();
    }

    /**
     * 从文件中读取文件
     *
     * @param file
     * @return
     * @throws IOException
     */
    public static String getContent(File file) throws IOException {
        StringBuffer result = new StringBuffer();
        InputStream in = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

        try {
            String line = reader.readLine();
            while (line != null) {
                // Every line gets "\n" appended, so "a\r\nb" comes back as "a\nb\n", with the line
                // ending normalized and a trailing newline added.
                result.append(line + "\n");
                line = reader.readLine();
            }
        } finally {
            reader.close();
            in.close();
        }

        return result.toString();
    }

    /**
     * 获得存储卡上的用来放临时文件的IMG_LICSENCE文件
     *
     * @return
     */
    public static File getTmpMedialFile() {
        File mediaStorageDir = null;
        try {
            // 存储在存储卡上的Pictures目录
            mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            Log.d("Successfully created mediaStorageDir: " + mediaStorageDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Pictures directory is created if absent; null is returned only when mkdirs fails.
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Only a path is built, and no file is created. Every call yields the same name, so
        // callers reuse and overwrite one file.
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_LICSENCE.jpg");
    }

    /**
     * store_Is_OK
     *
     * @return boolean
     */
    public static boolean ExistSDCard() {
        // Only MEDIA_MOUNTED, meaning mounted with read-write access, counts as available; a
        // read-only mount returns false.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取存储文件地址
     *
     * @param path
     *            the path
     * @return the string
     */
    public static String initPath(String path) {

        // 图片存储地址
        String storePath =  Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/";
        //判断是否有子目录
        if (!Fusion.isEmpty(path)) {
            // path is appended directly after the root's "/", so "安卓图标" gives "<root>/安卓图标". An
            // empty path leaves the root with a trailing slash.
            storePath += path;
        }
        File appDir = new File(storePath);
        if (!appDir.exists()) {
            // The result of mkdirs is not checked, so the returned path may not exist.
            appDir.mkdirs();
        }
        Fusion.isEmpty(path);

        // 保存的确切位置
        return storePath;
    }

    public static String saveBitmap(Bitmap bm) {
        return saveBitmap(bm, "识别");
    }

    public static String saveBitmap(Bitmap bm, String name) {
        try {
            // Without mounted storage the user hears a spoken prompt, and null is returned before
            // anything is written.
            if (!ExistSDCard()) {
                SessionManager.getInstance().speakNow("你还没有插入sd卡，或sd不可用，请插好之后再试！");
                return null;
            }
            String path = FileUtil.initPath("安卓图标");

            // The random UUID keeps names unique, so saves never overwrite each other. For
            // example: "<dir>/识别-<uuid>.jpg".
            String filename = path + "/" + name + "-" + UUID.randomUUID().toString() + ".jpg";

            // The filename is returned only if saving did not throw; any exception leads to the
            // null at the end.
            FileUtil.finalSavePicture(filename, bm);
            return filename;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 最后保存图片
     *
     * @param filePath
     *            the file path
     * @param bitmap
     *            the bitmap
     * @throws IOException
     */
    public static void finalSavePicture(String filePath, Bitmap bitmap) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(filePath);

        /**
         * 创建BufferedOutputStream对象
         */
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        /**
         * 选择进行保存的文件格式
         */
        try {
            // JPEG quality 100 is the highest setting. The finally block closes the buffered
            // stream, which also closes the FileOutputStream, even if compress or flush throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
            bufferedOutputStream.flush();
        } finally {
            bufferedOutputStream.close();
        }
    }
}
