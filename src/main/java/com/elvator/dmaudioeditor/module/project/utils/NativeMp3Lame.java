package com.elvator.dmaudioeditor.module.project.utils;

/**
 * Static bindings to the LAME encoder in the native library "ae", which NativeOpenSLES also loads.
 * Following the comments below, the order is init, encode as often as needed, flush for the rest,
 * then close.
 */
public class NativeMp3Lame {
    private static final String LIBRARY_NAME = "ae";

    static {
        System.loadLibrary(LIBRARY_NAME);
    }

    // 初始化lame音频编码器
    // 设置音频相关参数值
    /**
     *
     * @param inSamplerate 输入文件采样率
     * @param inChannel 输入文件声道数
     * @param outSamplerate 输出文件采样频率
     * @param outBitrate 输出文件比特率（码率）
     * @param quality 质量
     * @param CompressionMode 压缩模式
     * @return 返回 true 或者 false
     */
    public static native boolean  init(int inSamplerate,
                                       int inChannel,
                                       int outSamplerate,
                                       int outBitrate,
                                       int quality,
                                       int CompressionMode);
    // 正式开始音频编码
    /**
     *
     * @param bufferLeft  左声道音频数据
     * @param bufferRight 右声道音频数据
     * @param samples     音频数据大小
     * @param mp3buf      编码输出mp3数据
     */
    public static native int encode(short[] bufferLeft, short[] bufferRight,
                                    int samples, byte[] mp3buf);
    // 释放lame编码器、重置相关的变量
    public static native void close();

    // 输出编码器中剩余的mp3数据
    public static native int flush(byte[] mp3_buf);
}
