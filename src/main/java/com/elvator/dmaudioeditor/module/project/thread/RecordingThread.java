package com.elvator.dmaudioeditor.module.project.thread;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.elvator.dmaudioeditor.module.project.service.RecordService;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.FileManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

/**
 * 录音线程，负责向录音队列写入录音pcm音频
 */
public class RecordingThread extends Thread {

	private boolean recording = true;		// 是否继续录音
	private final int sampleRateInHz;		// 采样频率
	private final int channel;				// 声道数
	private final String dirPath;			// 目录路径

	private boolean recordingRunning = false;	// 录音是否运行
	private AudioRecord record;
	private boolean pause = false;					// 录音线程是否暂停

	private final BlockingQueue<byte[]> recordData;
	private final int ignoreDecibel;
	private final Handler handler;

	private final Object recordingLock = new Object();

	public RecordingThread(Handler handler, BlockingQueue<byte[]> recordData, int sampleRateInHz, int channel, String dirPath) {
		this.sampleRateInHz = sampleRateInHz;
		this.channel = channel;
		this.dirPath = dirPath;
		this.recordData = recordData;
		this.handler = handler;
		this.ignoreDecibel = AppConfig.getInstance().getRecordIgnoreDecibel();
	}

	/**
	 * A paused thread is blocked in lock(), so it has to be woken to see recording == false and
	 * leave the loop.
	 */
	public void stopRecording() {
		recording = false;
		if (pause) {
			release();
		}
	}

	public void pauseRecording() {
		this.pause = true;
	}

	public void restartRecording() {
		this.pause = false;
		release();
	}

	/**
	 * Parks the recording thread on recordingLock while paused and still recording. The flags are
	 * checked inside the monitor, so a release() that comes first is not missed.
	 */
	private void lock() {
		synchronized (recordingLock) {
			try {
				while (pause && recording) {
					recordingLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void release() {
		synchronized (recordingLock) {
			recordingLock.notifyAll();
		}
	}

	@Override
	public void run() {
		int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		if (channel == 1) channelConfig = AudioFormat.CHANNEL_IN_DEFAULT;
		int hz = sampleRateInHz;
		int bufferSize = AudioRecord.getMinBufferSize(hz, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT);
		// Both flags are reset on start, so any pause or stop requested before run() begins is
		// overwritten.
		pause = false;
		recording = true;
		if (record == null) {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, hz,
					channelConfig, AudioFormat.ENCODING_PCM_16BIT,
					bufferSize);
			// On this path only NOTIFY_ERROR_UNINITIALIZED is sent, not RECORDING_FINISHED, because the
			// return happens before the try block.
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				handler.sendEmptyMessage(RecordService.NOTIFY_ERROR_UNINITIALIZED);
				record.release();
				record = null;
				return;
			}
		}
		handler.sendEmptyMessage(RecordService.RECORDING_BEGAN);
		try {
			while (recording) {
				if (pause) {
					//暂停录音线程
					if (recordingRunning) {
						record.stop();
						recordingRunning = false;
					}
					// RECORDING_PAUSE is sent before blocking and RECORDING_BEGAN after waking. The
					// hardware stays stopped until startRecording below.
					handler.sendEmptyMessage(RecordService.RECORDING_PAUSE);
					lock();
					handler.sendEmptyMessage(RecordService.RECORDING_BEGAN);
				}
				// 开启录音
				if (!recordingRunning) {
					record.startRecording();
					recordingRunning = true;
				}

				// 当剩余空间小于10MB时，停止录音
				long blocks = FileManager.getAvailableBlocks(dirPath);
				// Free space is checked before every read, and recording ends with
				// NOTIFY_ERROR_OUT_OF_DISK_SPACE once it drops below 10 MB.
				if (FileManager.b2MB(blocks) < 10) {
					handler.sendEmptyMessage(RecordService.NOTIFY_ERROR_OUT_OF_DISK_SPACE);
					break;
				}
				// A new array is used each pass because the queue keeps the reference. The copy
				// has the exact read length, and the encoder relies on that length.
				byte[] data = new byte[bufferSize];

				int readLength = record.read(data, 0, bufferSize);
				if (readLength > 0) {
					byte[] written = new byte[readLength];
					System.arraycopy(data, 0, written, 0, readLength);
					// add() throws if a bounded queue is full, which ends recording through the
					// catch with NOTIFY_ERROR_ENCODING.
					recordData.add(written);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(RecordService.NOTIFY_ERROR_ENCODING);
		} finally {
			// The microphone is released on every exit from the loop, and RECORDING_FINISHED is always
			// sent.
			if (record != null) {
				if (recordingRunning) {
					record.stop();
				}
				record.release();
				record = null;
			}
			handler.sendEmptyMessage(RecordService.RECORDING_FINISHED);
		}
	}

	/**
	 * Returns the mean-square power in dB. For example, samples all equal to 1000 give 10 *
	 * log10(1e6) = 60. Silence gives negative infinity, and readLength 0 gives NaN.
	 */
	private double calcDecibelLevel(byte[] dataBuffer, int readLength) {
		int size = readLength >> 1;
		short[] buffer_l = new short[size];
		ByteBuffer.wrap(dataBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer_l);
		long sum = 0L;
		for (int j = 0; j < size; j ++) {
			// 累加采样值的平方和
			sum += buffer_l[j] * buffer_l[j];
		}
		double avg = (double)sum / size;
		return 10 * Math.log10(avg);
	}
}
