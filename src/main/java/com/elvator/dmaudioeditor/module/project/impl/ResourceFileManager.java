/*
 * Keeps a project's imported audio under root/resource, with the item list saved in resource.json
 * and two MD5 lookup maps rebuilt from it when the object is built. importResource hashes the
 * chosen file and returns an existing match when one fits. Otherwise a background thread copies
 * the file into the cache folder, decoding MP3 input to WAV through FFmpeg first.
 * ResourceTransformHandler then brings the result back to the main looper. There the cache file is
 * hashed again, moved into the resource folder under a new UUID, added to the list and maps, and
 * the list is written out.
 */
package com.elvator.dmaudioeditor.module.project.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.coder.ffmpeg.jni.FFmpegCommand;
import com.elvator.dmaudioeditor.bean.project.DMResourceItem;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.FFmpegCmdCallback;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.IFFmpegCmdAction;
import com.elvator.dmaudioeditor.utils.FileManager;
import com.huawei.hms.audioeditor.sdk.OnTransformCallBack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 工程资源文件管理器
 * <p>
 * 管理导入音频文件的缓存和备份
 * - 将MP3导入转换为WAV格式缓存，其他格式直接备份
 * - 支持根据UUID或MD5获取资源文件
 */
public class ResourceFileManager {
    private final static String TAG = "ResourceFileManager";
    private final static String WAV_SUFFIX = ".wav";
    private final static String MP3_SUFFIX = ".mp3";
    /**
     * Formats the current time as fourteen digits from year to second, used only by
     * newAudioResource for cache names.
     */
    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    /** resource目录,存放音频源文件 */
    private final String resourceDirPath;
    /** resource.json文件路径,保存资源列表 */
    private final String resourceJsonPath;
    /** 临时文件夹路径 */
    private final String cacheDirPath;
    /** 完整源文件列表 */
    public final List<DMResourceItem> sourceFileList;
    // 原始文件MD5映射表
    private final Map<String, DMResourceItem> originMd5Table;
    // 源文件MD5映射表
    private final Map<String, DMResourceItem> sourceMd5Table;

    /**
     * 资源文件管理器构造函数
     *
     * @param root 工程目录的根路径
     */
    public ResourceFileManager(String root) {
        // For root "/p" this gives "/p/resource", "/p/resource.json" and "/p/resource/cache", so
        // the cache folder sits inside the resource folder.
        this.resourceDirPath = root + "/resource";
        this.resourceJsonPath = root + "/resource.json";
        this.cacheDirPath = resourceDirPath + "/cache";
        this.sourceFileList = new ArrayList<>();
        this.originMd5Table = new HashMap<>();
        this.sourceMd5Table = new HashMap<>();
        // initialize adds to the list without clearing it, so every further call appends the
        // loaded entries again.
        this.initialize();
    }

    /**
     * 初始化资源文件管理器
     * 创建必要的目录结构，并加载已存在的资源文件信息
     */
    public void initialize() {
        FileManager.mkdirs(resourceDirPath);
        FileManager.mkdirs(cacheDirPath);
        // A missing or empty resource.json leaves the list and both maps empty.
        String jsonContent = FileManager.readJsonFile(resourceJsonPath);
        if (!TextUtils.isEmpty(jsonContent)) {
            List<DMResourceItem> temp = JSON.parseArray(jsonContent, DMResourceItem.class);
            if (temp != null && temp.size() > 0) {
                for (DMResourceItem v : temp) {
                    // Entries whose stored file is gone are skipped; because save writes only
                    // sourceFileList, they drop out of resource.json at the next save.
                    if (checkAudioResourceExist(v)) {
                        sourceFileList.add(v);
                        // If two entries share an MD5, the later one wins in the map while the
                        // list keeps both.
                        originMd5Table.put(v.originFileMd5, v);
                        sourceMd5Table.put(v.sourceFileMd5, v);
                    }
                }
            }
        }
    }

    /**
     * 检查音频资源是否存在
     *
     * @param v 音频资源项
     * @return 如果文件存在则返回true，否则返回false
     */
    private boolean checkAudioResourceExist(DMResourceItem v) {
        String filePath = getAudioResource(v);
        File file = new File(filePath);
        return file.exists() && file.isFile();
    }

    /**
     * 根据UUID获取音频资源文件路径（默认MP3格式）
     *
     * @param sourceUUID 源文件UUID
     * @return 音频资源文件路径
     */
    public String getAudioResource(String sourceUUID) {
        // Always builds a ".mp3" path, so an item stored as ".wav" is not found through this
        // overload.
        return this.getAudioResource(sourceUUID, MP3_SUFFIX);
    }

    /**
     * 根据DMResourceItem获取音频资源文件路径
     * <p>
     * 使用item中的sourceSuffix构建文件路径，确保能找到实际存储的文件
     *
     * @param item 资源项
     * @return 音频资源文件路径
     */
    public String getAudioResource(DMResourceItem item) {
        // The suffix is normalized here and again in the private overload; normalizing twice gives
        // the same result.
        return this.getAudioResource(item.sourceUUID, normalizeSuffix(item.sourceSuffix));
    }

    /**
     * 根据UUID和文件后缀获取音频资源文件路径
     *
     * @param sourceUUID 源文件UUID
     * @param suffix     文件后缀名
     * @return 音频资源文件路径
     */
    private String getAudioResource(String sourceUUID, String suffix) {
        // For UUID "abc" and suffix "WAV" this gives "<root>/resource/abc.wav", the same place
        // importResource moves new files to.
        return this.resourceDirPath + File.separator + sourceUUID + normalizeSuffix(suffix);
    }

    /**
     * 生成新的音频资源文件路径（缓存用）
     *
     * @return 新的音频资源文件路径
     */
    public String newAudioResource() {
        return this.cacheDirPath + File.separator + dateFormat.format(new Date()) + MP3_SUFFIX;
    }

    /**
     * 生成新的缓存资源文件路径
     *
     * @param suffix 文件后缀名
     * @return 新的缓存资源文件路径
     */
    public String newCacheResource(String suffix) {
        // The suffix is appended as given, so callers must pass it with its leading dot.
        return this.cacheDirPath + File.separator + UUID.randomUUID().toString() + suffix;
    }

    /**
     * 根据MD5查找资源项
     *
     * @param md5 文件MD5值
     * @return 匹配的资源项，如果未找到则返回null
     */
    public DMResourceItem search(String md5) {
        // The origin-file map is checked first, so an MD5 that is one item's original and another
        // item's stored file returns the first.
        DMResourceItem res = originMd5Table.get(md5);
        if (res == null) {
            res = sourceMd5Table.get(md5);
        }
        return res;
    }

    /**
     * 音频资源导入完成回调接口
     */
    public interface OnImportResourceCallback {
        /**
         * 导入成功回调
         *
         * @param item 导入成功的资源项
         */
        void onSuccess(DMResourceItem item);

        /**
         * 导入失败回调（默认空实现）
         *
         * @param message 错误信息
         */
        default void onFailed(String message) {
        }
    }

    /**
     * 导入外部音频文件
     * <p>
     * 如果相同MD5的文件已存在，直接返回已有资源
     * MP3文件会被解码为WAV格式，然后备份WAV源文件
     * 其他格式直接备份
     *
     * @param context       上下文
     * @param path          文件路径
     * @param importHandler 导入完成回调
     */
    public void importResource(Context context, String path, OnImportResourceCallback importHandler) {
        // 1.检查导入音频文件是否存在
        File file = new File(path);
        // These early failures call back right away on the caller's thread; later results arrive
        // on the main looper.
        if (!file.exists() || file.isDirectory()) {
            importHandler.onFailed("文件不存在！");
            return;
        }
        // 2.计算导入文件MD5值
        String originFileMd5 = FileManager.getFileMD5(file);
        if (TextUtils.isEmpty(originFileMd5)) {
            importHandler.onFailed("无法读取文件！");
            return;
        }
        // 3.检查文件后缀名
        String fileName = file.getName();
        // A name with no extension or a trailing dot counts as ".mp3", so such files go through
        // the FFmpeg decode.
        String suffix = getFileSuffix(fileName);
        boolean isMp3File = MP3_SUFFIX.equalsIgnoreCase(suffix);
        if (isMp3File) {
            // From here on the suffix names both the cache file and the stored file, so decoded
            // MP3s are kept as ".wav".
            suffix = WAV_SUFFIX;
        }
        // 4.检查文件是否存在，如果存在直接返回
        DMResourceItem v = this.search(originFileMd5);
        if (v != null) {
            // mp3找wav
            if (!isMp3File || WAV_SUFFIX.equals(normalizeSuffix(v.sourceSuffix))) {
                importHandler.onSuccess(v);
                return;
            }
        }
        // 5.转码并备份
        String finalSuffix = suffix;
        importAudioFile(path, newCacheResource(suffix), isMp3File, new ResourceTransformHandler(importHandler) {
            @Override
            public void onSuccess(String cacheFile) {
                // 计算缓存文件的md5,以此查找是否已经存在
                String sourceFileMd5 = FileManager.getFileMD5(cacheFile);
                if (TextUtils.isEmpty(sourceFileMd5)) {
                    importHandler.onFailed("导入失败！");
                    return;
                }
                DMResourceItem v1 = search(sourceFileMd5);
                if (v1 == null) {
                    // 生成新UUID,并将缓存文件移动到resource目录
                    String uuid = UUID.randomUUID().toString();
                    String outputPath = getAudioResource(uuid, finalSuffix);
                    File oldFile = new File(cacheFile);
                    File newFile = new File(outputPath);
                    // The stored file ends up at resource/<uuid><suffix>, which is the path
                    // getAudioResource(item) rebuilds from the item.
                    FileManager.move(oldFile, newFile);
                    DMResourceItem item = new DMResourceItem(fileName, uuid, originFileMd5, sourceFileMd5, finalSuffix);
                    // The item is registered before the callback runs, so search finds it inside
                    // onSuccess; the JSON is written only after the callback returns.
                    appendSource(item);
                    importHandler.onSuccess(item);
                    // 保存
                    ResourceFileManager.this.save();
                } else {
                    // The existing resource is returned and the new cache copy is discarded.
                    importHandler.onSuccess(v1);
                    File cacheFileObj = new File(cacheFile);
                    FileManager.delete(cacheFileObj);
                }
            }
        });
    }

    /**
     * 导入音频文件
     * <p>
     * 如果源文件是MP3，先复制到缓存，然后解码为WAV格式
     * 其他格式直接复制到目标路径
     *
     * @param srcPath     源文件路径
     * @param outputPath  输出文件路径
     * @param isMp3File   是否为MP3文件
     * @param transformHandler 转码结果回调
     */
    private void importAudioFile(String srcPath, String outputPath, boolean isMp3File, ResourceTransformHandler transformHandler) {
        // Each import gets its own thread, so concurrent imports are not ordered; results come
        // back only as handler messages.
        new Thread(() -> {
            String srcCache = null;
            try {
                // 1.复制源文件到缓存
                if (isMp3File) {
                    // The decoder reads a cache copy of the MP3, and the finally block deletes
                    // that copy whatever the outcome.
                    srcCache = newCacheResource(MP3_SUFFIX);
                    File file = new File(srcCache);
                    copyFile(new File(srcPath), file);
                    // 2.将MP3解码为WAV并保存到输出文件
                    boolean wavOk = decodeMp3ToWav(srcCache, outputPath);
                    if (wavOk) {
                        // -2: 转码成功
                        transformHandler.sendMessage(Message.obtain(null, -2, outputPath));
                    } else {
                        // -1: 转码失败
                        transformHandler.sendEmptyMessage(-1);
                    }
                } else {
                    copyFile(new File(srcPath), new File(outputPath));
                    // Non-MP3 files are copied unchanged into the cache path, keeping their own
                    // suffix.
                    transformHandler.sendMessage(Message.obtain(null, -2, outputPath));
                }

            } catch (Exception e) {
                // Copy errors, interruption and any other exception all become the same -1 failure
                // message.
                Log.e(TAG, "导入音频失败", e);
                transformHandler.sendEmptyMessage(-1);
            } finally {
                if (srcCache != null) {
                    File srcCacheObj = new File(srcCache);
                    FileManager.delete(srcCacheObj);
                }
            }
        }).start();
    }

    /**
     * 使用FFmpeg将MP3解码为WAV格式的PCM
     *
     * @param mp3Path mp3文件地址
     * @param wavPath 输出wav文件地址
     * @return true 如果解码成功，false 如果失败
     * @throws InterruptedException 如果等待过程被中断
     */
    private boolean decodeMp3ToWav(String mp3Path, String wavPath) throws InterruptedException {
        // The latch and flag turn FFmpeg's callbacks into a blocking call; only onComplete sets
        // the flag, while error and cancel just release the wait.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Boolean> success = new AtomicReference<>(false);

        IFFmpegCmdAction action = new IFFmpegCmdAction("项目MP3导入转WAV", new FFmpegCmdCallback() {
            @Override
            public void onStart(String cmdName) {
            }

            @Override
            public void onProgress(String cmdName, int progress, long processTime) {
            }

            @Override
            public void onComplete(String cmdName) {
                success.set(true);
                latch.countDown();
            }

            @Override
            public void onError(String cmdName, int code, String message) {
                Log.e(TAG, "MP3转WAV失败: " + message);
                latch.countDown();
            }

            @Override
            public void onCancel(String cmdName) {
                latch.countDown();
            }
        });

        // Drops any video stream and writes 16-bit little-endian PCM at 44100 Hz in two channels,
        // overwriting any existing output.
        String[] cmd = new String[]{
                "ffmpeg",
                "-i", mp3Path,
                "-vn",
                "-acodec", "pcm_s16le",
                "-ar", "44100",
                "-ac", "2",
                "-y",
                wavPath
        };
        FFmpegCommand.runCmd(cmd, action);
        
        // If the wait times out, the flag is still false unless onComplete has already run, so the
        // import is reported as failed.
        latch.await(10, TimeUnit.MINUTES); // 最多等待10分钟
        File outFile = new File(wavPath);
        // Success also needs the output to exist as a regular file, not just a completion
        // callback.
        return Boolean.TRUE.equals(success.get()) && outFile.exists() && outFile.isFile();
    }

    /**
     * 复制文件
     *
     * @param srcFile  源文件
     * @param destFile 目标文件
     * @throws IOException 如果文件操作失败
     */
    private void copyFile(File srcFile, File destFile) throws IOException {
        // Creates missing parent folders and deletes an existing target before writing, throwing
        // IOException if either step fails.
        if (!srcFile.exists() || srcFile.isDirectory()) {
            throw new IOException("source file not found");
        }
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("create parent dir failed");
            }
        }
        if (destFile.exists()) {
            if (!destFile.delete()) {
                throw new IOException("delete old file failed");
            }
        }
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcFile));
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destFile))) {
            // Copies in 8 KB chunks; try-with-resources closes both streams even when a read or
            // write throws.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }

    /**
     * 获取文件后缀
     *
     * @param filename 文件名
     * @return 文件后缀名（包含点号）
     */
    private String getFileSuffix(String filename) {
        // "Song.MP3" gives ".mp3", "clip.Wav" gives ".wav", and both "noext" and "a." give ".mp3".
        int lastIndexOf = filename.lastIndexOf(".");
        if (lastIndexOf < 0 || lastIndexOf == filename.length() - 1) {
            return MP3_SUFFIX;
        } else {
            return normalizeSuffix(filename.substring(lastIndexOf));
        }
    }

    /**
     * Trims, lower-cases and adds a leading dot, so " WAV " becomes ".wav"; null or empty becomes
     * ".mp3".
     */
    private String normalizeSuffix(String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            return MP3_SUFFIX;
        }
        String value = suffix.trim().toLowerCase(Locale.US);
        if (!value.startsWith(".")) {
            value = "." + value;
        }
        return value;
    }

    /**
     * 资源转码结果处理Handler
     */
    public abstract static class ResourceTransformHandler extends Handler implements OnTransformCallBack {
        private final OnImportResourceCallback callback;

        public ResourceTransformHandler(OnImportResourceCallback callback) {
            // Bound to the main looper, so onSuccess, appendSource and save all run on the UI
            // thread.
            super(Looper.getMainLooper());
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes: values of zero or more are progress, -1 is failure, and -2 is success
            // with the output path in obj; other negative values are ignored.
            if (msg.what >= 0) {
                onProgress(msg.what);
            } else if (msg.what == -1) {
                // The failure code and text are dropped, and the import callback receives a fixed
                // message.
                onFail(0, "");
            } else if (msg.what == -2) {
                onSuccess((String) msg.obj);
            }
        }

        @Override
        public void onFail(int code, String errorMessage) {
            // Failure and cancel both report the same message to the import callback.
            callback.onFailed("导入失败！");
        }

        @Override
        public void onCancel() {
            callback.onFailed("导入失败！");
        }

        @Override
        public void onProgress(int progress) {
        }
    }

    /**
     * 添加源文件到映射表
     *
     * @param sourceFileItem 源文件资源项
     */
    private void appendSource(DMResourceItem sourceFileItem) {
        // Keeps the list and both maps in step; only the list is saved, and initialize rebuilds
        // the maps from it.
        this.sourceFileList.add(sourceFileItem);
        this.originMd5Table.put(sourceFileItem.originFileMd5, sourceFileItem);
        this.sourceMd5Table.put(sourceFileItem.sourceFileMd5, sourceFileItem);
    }

    /**
     * 保存资源文件信息到JSON文件
     */
    private void save() {
        // Serializes the whole list each time and overwrites resource.json with it.
        FileManager.writeJsonFile(JSON.toJSONString(this.sourceFileList), this.resourceJsonPath);
    }
}
