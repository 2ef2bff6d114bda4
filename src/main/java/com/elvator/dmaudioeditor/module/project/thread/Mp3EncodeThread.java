/*
 * Reads raw PCM chunks from a queue that another thread fills, encodes them to MP3 with the native
 * LAME wrapper and appends the result to a file. stopEncoding lets the loop finish once the queue
 * is drained, or with giveUp abandons it and deletes the file. Progress and failures are reported
 * to the caller only through Handler messages from RecordService.
 */
package com.elvator.dmaudioeditor.module.project.thread;

import android.os.Handler;

import com.elvator.dmaudioeditor.module.project.service.RecordService;
import com.elvator.dmaudioeditor.module.project.utils.NativeMp3Lame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class Mp3EncodeThread extends Thread {


			public  final static String RECORD_SAMPLE_RATE_HZ = "record_sample_rate_hz"; // 录音采样频率
	public  final static String RECORD_CHANNEL = "record_channel";
	public  final static String RECORD_BIT = "record_bit"; // 录音比特率

	public  final static int  RECORD_DEFAULT_HZ = 2;
	public  final static int  RECORD_DEFAULT_CHANNEL = 0;
	public  final static int  RECORD_DEFAULT_BIT = 0;
	
    private final File mp3File;
    private final BlockingQueue<byte[]> dataQueue;
    private final Handler handler;
    private boolean encodingEnded;
	private final int sampleRateInHz;
	private final int channel;
    private final int bit;

	private boolean giveUp;
    
    private static final long POLL_TIME_STAMP = 100;

	public Mp3EncodeThread(Handler handler, BlockingQueue<byte[]> recordData, int sampleRateInHz, int channel, int bit, File encodeFile) {
		this.handler = handler;
		this.dataQueue = recordData;
		this.sampleRateInHz = sampleRateInHz;
		this.channel = channel;
		this.mp3File = encodeFile;
        this.bit = bit;
    }

    /**
     * 结束编码；giveUp 为 true 时丢弃已编码的文件
     */
    public void stopEncoding(boolean giveUp) {
        // The run loop reads these flags once per poll, so stopping takes effect within about one
        // poll timeout.
        this.encodingEnded = true;
        this.giveUp = giveUp;
    }

	@Override
	public void run() {
		// Mono uses mode 3 and any other channel count uses mode 1.
		int mode = channel != 1 ? 1 : 3;
		boolean ret = NativeMp3Lame.init(sampleRateInHz, channel, mode, sampleRateInHz, bit,0);
		// On init failure only NOTIFY_ERROR_ENCODING is sent; ENCODING_FINISHED is not, because
		// the return comes before the try block.
		if (!ret) {
			handler.sendEmptyMessage(RecordService.NOTIFY_ERROR_ENCODING);
			return;
		}
		int pcm_buffer_size = sampleRateInHz * 2 * channel * 5;
		short[] buffer_l = new short[pcm_buffer_size];
		// The output buffer is sized from the PCM buffer; at 44100 Hz stereo, 44100*2*2*5 = 882000
		// gives 882000*2*1.25+7200 = 2212200 bytes.
		byte[] mp3_buffer = new byte[(int) (pcm_buffer_size * 2 * 1.25 + 7200)];
		byte[] dataBuffer = null;
		FileOutputStream writer = null;
		try {
			writer = new FileOutputStream(mp3File);

            while (true) {
                try {
                    // The 100 ms timeout lets the loop recheck the stop flags when no data
                    // arrives.
                    dataBuffer = dataQueue.poll(POLL_TIME_STAMP, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
				// Giving up exits at once and leaves any queued chunks unencoded.
				if (giveUp) {
					break;
				}
				if (dataBuffer != null) {
					// Each 16-bit sample takes two bytes, so an odd trailing byte is dropped.
					int readSize = dataBuffer.length / 2;
					short[] data = new short[readSize];
					ByteBuffer.wrap(dataBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data);
					int encodedSize;
					if (channel == 1) {
						// Mono passes the same samples as both left and right input.
						encodedSize = NativeMp3Lame.encode(data, data, readSize, mp3_buffer);
					} else {
						// 拆分交错的左右声道采样
						short[] data_l = new short[readSize / 2];
						short[] data_r = new short[readSize / 2];
						// Even indices go to the left channel and odd indices to the right; 8
						// bytes give 4 shorts and 2 frames.
						for (int i = 0; i < readSize / 2; i++) {
							data_l[i] = data[i * 2];
							data_r[i] = data[i * 2 + 1];
						}
						encodedSize = NativeMp3Lame.encode(data_l, data_r, readSize / 2, mp3_buffer);
					}
					if (encodedSize > 0) {
						writer.write(mp3_buffer, 0, encodedSize);
					}
				}
				// After stopEncoding(false), the loop keeps draining the queue and only exits once
				// it is empty.
				if (encodingEnded && dataQueue.isEmpty()) {
					break;
				}
            }
		} catch (Exception e) {
			handler.sendEmptyMessage(RecordService.NOTIFY_ERROR_ENCODING);
			// Setting giveUp here makes the finally block delete the partial file.
			giveUp = true;
		} finally {
			if (writer != null) {
				try {
					// Writes the encoder's remaining tail before the file is closed.
					writer.write(mp3_buffer, 0, NativeMp3Lame.flush(mp3_buffer));
					writer.flush();
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (giveUp) {
				mp3File.delete();
			}
			NativeMp3Lame.close();
			handler.sendEmptyMessage(RecordService.ENCODING_FINISHED);
		}
	}

}
