/*
 * Keeps the app's project root directory and does single-file work on disk: copying, moving,
 * deleting, JSON text read and write, MD5 hashing and size formatting. initialize sets the static
 * projectDir that every project-path getter builds on, so it must run before those getters are
 * used. copy reports its outcome through an Android Handler, with what = -1 for failure and what =
 * -2 for success, carrying the target path as obj; the other methods return a boolean, a string or
 * null instead.
 */
package com.elvator.dmaudioeditor.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

/**
 * 文件读写、存储、统计管理类 单参数：仅仅处理单个文件
 */
public class FileManager {

    /**
     * Name of the public external-storage folder used as the project root when the configuration
     * gives no path.
     */
    private final static String DIRECTOR_PROJECT = "音频编辑项目";

    public static void initialize(Context context) {
        // A null or empty configured path falls back to the public external directory; any other
        // value is used exactly as stored.
        String projectDir = AppConfig.getInstance().getProjectPath();
        if (TextUtils.isEmpty(projectDir)) {
            FileManager.projectDir = Environment.getExternalStoragePublicDirectory(FileManager.DIRECTOR_PROJECT).getAbsolutePath();
        } else {
            FileManager.projectDir = projectDir;
        }
    }

    /**
     * 获取磁盘可用空间，
     * @param path
     * @return
     */
    public static long getAvailableBlocks(String path) {
        // The result is a byte count, available blocks times block size, despite the method name.
        // For example, 1000 free blocks of 4096 bytes give 4,096,000.
        StatFs fileStats = new StatFs(path);
        return fileStats.getAvailableBlocksLong() * fileStats.getBlockSizeLong();
    }

    /**
     * 大小转换
     * @param size
     * @return
     */
    public static String getFileSize(long size) {
        // The thresholds use 1000, but each step divides by 1024. So 999 gives "999B", 1000 gives
        // 0.98 and prints "1.0Kb", and 1500 gives "1.5Kb". The number format follows the default
        // locale.
        if (size < 1000) {
            return size + "B";
        }

        float s = (float) size / 1024f;
        if (s < 1000) {
            return String.format("%.1f", s) + "Kb";
        }

        // At 1,048,576 bytes the KB value is 1024.0, which is not below 1000, so it becomes 1.0
        // and prints "1.0M".
        s = s / 1024f;
        if (s < 1000) {
            return String.format("%.1f", s) + "M";
        }

        s = s / 1024f;
        return String.format("%.1f", s) + "G";
    }

    /**
     * 文件复制
     *
     * @param from
     *            被复制的文件
     * @param to
     *            复制到的目标文件
     */
    public static boolean copy(final File from, final File to, final Handler handler) {
        // Each early check sends -1 to the handler, if there is one, and returns false without
        // scheduling any copy work.
        if (!from.exists()) {
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            return false;
        }
        if (from.isDirectory()) {
            // 目前不对文件夹复制做处理
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            return false;
        }
        if (to.isDirectory()) {
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            return false;
        }

        // Copying a file onto itself is refused here, because the following step would delete the
        // source.
        if (from.getAbsolutePath().equals(to.getAbsolutePath())) {
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            return false;
        }

        // Any existing target file is deleted now, before the copy is scheduled, so the old target
        // is gone even if the later copy fails.
        if (to.exists()) {
            if (!to.delete()) {
                if (handler != null) {
                    handler.sendEmptyMessage(-1);
                }
                return false;
            }
        }

        Runnable runnable = () -> {
            boolean copyResult = false;
            FileInputStream fis = null;
            BufferedInputStream bufferInput = null;
            FileOutputStream fos = null;
            BufferedOutputStream bufferOutput = null;
            try {
                fis = new FileInputStream(from);
                bufferInput = new BufferedInputStream(fis);

                fos = new FileOutputStream(to);
                bufferOutput = new BufferedOutputStream(fos);

                // Data streams through a 1 KB buffer, so file size does not affect memory use.
                byte[] buf = new byte[1024];
                int len;
                while ((len = bufferInput.read(buf)) != -1) {
                    bufferOutput.write(buf, 0, len);
                }
                bufferOutput.flush();
                // Set only after the whole loop and the flush succeed. This flag decides whether
                // the -2 success message is sent.
                copyResult = true;
            } catch (IOException e) {
                e.printStackTrace();
                if (handler != null) {
                    handler.sendEmptyMessage(-1);
                }
            } finally {
                // Each stream is closed in its own try block, so a failure closing one does not
                // skip closing the rest.
                if (bufferInput != null) {
                    try {
                        bufferInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bufferOutput != null) {
                    try {
                        bufferOutput.flush();
                        bufferOutput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (copyResult && handler != null) {
                // The success message carries what = -2 and the target's absolute path as obj.
                Message msg = Message.obtain(null, -2, to.getAbsolutePath());
                handler.sendMessage(msg);
            }
        };
        // The copy is posted to the calling thread's own looper and runs later on that same
        // thread. A true return only means the work was scheduled; the real outcome comes through
        // the handler.
        new Handler(Looper.myLooper()).post(runnable);
        return true;
    }

    /**
     * 文件剪切
     *
     * @param from
     *            被剪切的文件
     * @param to
     *            剪切到的目标文件
     */
    public static boolean move(final File from, final File to) {
        if (!from.exists()) {
            return false;
        }
        if (from.isDirectory()) {
            // 目前不对文件夹复制做处理
            return false;
        }
        if (from.getAbsolutePath().equals(to.getAbsolutePath())) {
            return false;
        }

        // An existing target file is removed first, so the rename can take its place. A target
        // directory is instead kept and handled below.
        if (to.exists() && to.isFile()) {
            if (!to.delete()) {
                return false;
            }
        }
        // When the target is a directory, the source moves inside it under its own name; /a/x.wav
        // moved to /b becomes /b/x.wav.
        if (to.isDirectory()) {
            File toFile = new File(to.getAbsolutePath(), from.getName());
            return from.renameTo(toFile);
        }
        return from.renameTo(to);
    }

    /**
     * 删除文件
     * @param file
     */
    public static boolean delete(File file) {
        // Directories and missing paths give false with nothing deleted; use deleteDirWithFile for
        // directories.
        if (file.exists() && !file.isDirectory()) {
            return file.delete();
        }
        return false;
    }

    public static void deleteDirWithFile(File dir) {
        // Null, missing or non-directory input is silently ignored.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        // requireNonNull throws if the directory listing cannot be read.
        for (File file : Objects.requireNonNull(dir.listFiles())) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                // Subdirectories are emptied depth-first, because a directory can only be deleted
                // once it is empty.
                deleteDirWithFile(file);
            }
        }
        // The directory itself is removed last, after all its children.
        dir.delete();
    }

    /**
     * 将JsonStr写入到文件
     *
     * @param jsonStr
     *            JsonStr
     * @param outPath
     *            输出路径
     * @return 写入成功-true 失败-false
     */
    public static boolean writeJsonFile(String jsonStr, String outPath) {
        File outFile = new File(outPath);

        // 1.如果写入目录不存在，则创建
        File parentFile = outFile.getParentFile();
        // Missing parent directories are created. The method fails only if they are absent and
        // cannot be made.
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
            return false;
        }

        // 2. 创建输出文件
        Path path = Paths.get(outPath);
        // A missing file is created empty. An existing one is deleted, so the CREATE write below
        // starts from a new file rather than overwriting part of old content.
        if (!Files.exists(path)) {
            try {
                Files.createFile(path);
            } catch (IOException e) {
                Log.e("DM_ERROR", e.toString(), e);
                return false;
            }
        } else {
            if (!outFile.delete()) {// 如果文件已经存在，则删除旧文件
                return false;
            }
        }

        // 3.写入文件
        try {
            // The JSON text is always encoded as UTF-8.
            Files.write(path, jsonStr.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE);
        } catch (IOException e) {
            Log.e("DM_ERROR", e.toString(), e);
            return false;
        }
        return true;
    }

    /**
     * 从jsonFile中读取JsonStr
     *
     * @param jsonFilePath
     *            Json文件路径
     * @return Json字符串
     */
    public static String readJsonFile(String jsonFilePath) {
        try {
            File jsonFile = new File(jsonFilePath);
            // A missing file and an IOException both return null, so callers cannot tell the two
            // apart.
            if (!jsonFile.exists()) {
                return null;
            }
            byte[] bytes = Files.readAllBytes(Paths.get(jsonFilePath));
            // The bytes are decoded with the platform default charset, whereas writeJsonFile
            // writes UTF-8.
            return new String(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("DM_ERROR", e.toString(), e);
        }
        return null;
    }

    public static String getFileMD5(String filePath){
        return getFileMD5(new File(filePath));
    }

    /**
     * 获取一个文件的md5值(可处理大文件)
     *
     * @return md5串
     */
    public static String getFileMD5(File file) {
        // Directories and missing files return null before any reading.
        if (file.isDirectory() || !file.exists())
            return null;
        MessageDigest digest = null;
        FileInputStream in = null;
        // The file is hashed in 8 KB chunks, so large files are never loaded whole into memory.
        byte buffer[] = new byte[8192];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }

        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        BigInteger bigInt = null;
        if (digest != null) {
            // The signum of 1 makes the 16 digest bytes a non-negative number, which is then
            // printed as lowercase hex.
            bigInt = new BigInteger(1, digest.digest());
        }
        return bigInt != null  ? bigInt.toString(16) : null;
    }

    public static boolean mkdirs(String path) {
        File file = new File(path);
        // Returns true if the directory already exists or was just created, and false if the path
        // is a file or creation fails.
        return file.isDirectory() || file.mkdirs();
    }

    /**
     * Null until initialize runs; every getter below joins a fixed subfolder name onto it.
     */
    private static String projectDir;

    /**
     * 项目根目录
     * @return
     */
    public static String getProjectDir() {
        return projectDir;
    }

    /**
     * 作品根文件的父级目录（我创建）
     * @return 路径
     */
    public static String getCreateProjectDir() {
        // Each of these getters only builds a path string and never creates the folder; pair it
        // with mkdirs before writing there.
        return getProjectDir() + File.separator + "我创建的";
    }

    /**
     * 作品根文件的父级目录（我修改）
     * @return 路径
     */
    public static String getUpdateProjectDir() {
        return getProjectDir() + File.separator + "我修改的";
    }

    /**
     * 作品根文件的父级目录（我录制）
     * @return 路径
     */
    public static String getRecordProjectDir() {
        return getProjectDir() + File.separator + "我录制的";
    }

    /**
     * 作品根文件的父级目录（临时）
     * @return 路径
     */
    public static String getTempProjectDir() {
        return getProjectDir() + File.separator + "temp";
    }

    /**
     * 获取素材下载的路径
     * @return
     */
    public static String getMaterialsProjectDir() {
        return getProjectDir() + File.separator + "素材下载";
    }

    /**
     * 批量编辑路径
     * @return
     */
    public static String getBatchEditProjectDir() {
        return getProjectDir() + File.separator + "批量编辑";
    }


    /**
     * byte(字节)根据长度转成kb(千字节)和mb(兆字节)
     *
     * @param bytes bytes
     * @return 字节
     */
    public static double b2KB(long bytes) {
        int base = 1024;
        // Divides by 1024, so 2048 bytes give 2.0.
        return bytes * 1.0 / base;
    }

    public static double b2MB(long bytes) {
        int base = 1024;
        // Divides by 1024 twice, so 3,145,728 bytes give 3.0.
        return bytes * 1.0 / base / base;
    }

    public static double kb2MB(long kbytes) {
        int base = 1024;
        // Divides kilobytes by 1024, so 1536 KB give 1.5.
        return kbytes * 1.0 / base;
    }

}
