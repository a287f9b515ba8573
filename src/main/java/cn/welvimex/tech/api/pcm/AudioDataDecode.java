/*
 * Decodes data sent as audio into bytes: a background thread records microphone PCM, each sample
 * is thresholded to 0 or 1, runs between level changes become bits, and each finished frame is
 * parsed as start, eight data and stop bits and posted to the handler. startDecode and stopDecode
 * drive the shared isRecording flag, startFlag decides whether recorded buffers are decoded, and
 * the static handler is replaced on each getAudioDataDecode call.
 */
package cn.welvimex.tech.api.pcm;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import cn.welvimex.tech.api.constant.GlobalConstant;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AudioDataDecode {
	private static final String TAG = "AudioDataDecode";
	/**
	 * Thresholded samples wait here until decodeAudioData drains them; listData holds the current
	 * frame's bits and level the value of the current run.
	 */
	Queue<Integer> queue = new LinkedList<Integer>();
	private List<Integer> listData = new ArrayList<Integer>();
	private boolean isHead = false;
	int level = 1;
	// 将解析后的数据往外发送
	private static Handler handler;

	private int continuousEqualsZero_MI2 = 0;
	private int continuousEqualsOne_MI2 = 0;
	private int continuousEqualsZero = 0;
	private int continuousEqualsOne = 0;
	public static volatile boolean startFlag = false;
	private static volatile boolean isRecording;
	private static AudioDataDecode audioDataDecodeInstance;

	private AudioDataDecode(Handler handler) {
	}

	public static AudioDataDecode getAudioDataDecode(Handler callBackHandler) {
		handler = callBackHandler;
		if (audioDataDecodeInstance == null) {
			audioDataDecodeInstance = new AudioDataDecode(handler);
		}
		return audioDataDecodeInstance;
	}

	public void startDecode() {
		isRecording = true;
		new DecodeThread().start();
	}

	public boolean getRecordState() {
		return isRecording;
	}

	public synchronized void stopDecode() {
		isRecording = false;
		listData.clear();
	}

	class DecodeThread extends Thread {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			try {
				int bufferRead = 0;
				int bufferSize = AudioRecord.getMinBufferSize(GlobalConstant.R_FREQUENCY,
						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, GlobalConstant.R_FREQUENCY, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT ,bufferSize);
				if (AudioRecord.STATE_INITIALIZED == recordInstance.getState()) {
					recordInstance.startRecording();
					short[] tempBuffer = new short[bufferSize];
					while (isRecording) {
						bufferRead = recordInstance.read(tempBuffer, 0,
								tempBuffer.length);
						// Reading goes on while startFlag is false, so audio keeps draining, but
						// those samples are discarded.
						if (startFlag){
							decodeAudioData(tempBuffer, bufferRead);
						}
					}
					recordInstance.stop();
					recordInstance.release();
					recordInstance = null;
				} else {
					recordInstance.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private static int pointCount = 0;

	public static void writeFileSdcard(String fileName, String message,
			boolean isExist) {
		try (FileOutputStream fout = new FileOutputStream(fileName, isExist)) {
			byte[] bytes = message.getBytes();
			fout.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void decodeAudioData(short[] audioData, int point_num) {

		try {

			for (int i = 0; i < point_num; i++) {
				int curValue = audioData[i];
				// Samples below 100 count as 0 and all others as 1, so negative swings also read
				// as 0.
				if (curValue < 100) {
					queue.offer(0);
				} else {
					queue.offer(1);
				}
			}
			while (isRecording) {
				// An overlong frame is dropped and the search for a frame head restarts.
				if (listData.size() > 51200) {
					listData.clear();
					isHead = false;
					pointCount = 0;
					Log.i(TAG, "listData will out of bounds,clear it!");
				}

				if (queue == null) {
					return;
				}

				if (queue.size() == 0) {
					return;
				}

				int head = queue.poll();
				// Inside a frame pointCount counts samples since the last edge; at an edge, e.g.
				// 25 samples give round(2.5)-1 = 2 copies of the old level plus one of the new, so
				// about ten samples make one bit.
				if (isHead) {
					pointCount++;
					boolean headFlg = false;
					if (mi2.equalsIgnoreCase(Build.MODEL)) {
						headFlg = findWidthPulse_MI2(head);
					} else {
						headFlg = findWidthPulse(head);
					}
					if (headFlg) {
						int sliderSize = ((int) Math
								.round((pointCount / 10.0)) - 1);

						for (int i = sliderSize; i > 0; i--) {
							listData.add(level);
						}

						pointCount = 0;
						level = level ^ 1;
						listData.add(level);
					} 
					if (pointCount >= 300) {  // 长时间无跳变，视为一帧结束：解析数据并重置
						for (int i = 0; i < 10; i++) {
							listData.add(level);
						}
						pointCount = 0;
						level = 1;
						isHead = false;
						parseData(listData);
						listData.clear();
						// Setting 0 here means the next MI 2 frame head must be a wide run of
						// ones, since wide zero runs are not flagged while the level is 0.
						widePulseLevel = 0;
					}
				} else {
					pointCount++;
					if (mi2.equalsIgnoreCase(Build.MODEL)) {
						isHead = findWidthPulse_MI2(head);
					} else {
						isHead = findWidthPulse(head);
					}
					if (isHead) {
						// A head is accepted only 400 or more samples after the previous wide
						// pulse; either way counting restarts.
						if (pointCount < 400) {
							isHead = false;
						} else {
							listData.add(0);
							level = 0;
						}
						pointCount = 0;
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts at 2, neither 0 nor 1, so the first wide pulse of either polarity is flagged on the
	 * MI 2 path.
	 */
	int widePulseLevel = 2;

	private static final String mi2 = "MI 2";

	private boolean findWidthPulse_MI2(int nextHead) {
		boolean headFlg = false;

		// Seven or more ones ending at a 0 form a wide pulse; if the previous one was also high it
		// is not flagged and run minus 6 carries into the zero count, otherwise it is flagged and
		// run minus 10 carries.
		if (continuousEqualsOne_MI2 >= 7 && nextHead == 0) {
			if (widePulseLevel == 1) {
				continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 6;
				continuousEqualsOne_MI2 = 0;
			} else {
				headFlg = true;
				continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 10;
				continuousEqualsOne_MI2 = 0;
				widePulseLevel = 1;
			}
		}

		if (continuousEqualsZero_MI2 >= 7 && nextHead == 1) {
			if (widePulseLevel == 0) {
				continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 6;
				continuousEqualsZero_MI2 = 0;
			} else {
				headFlg = true;
				continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 10;
				continuousEqualsZero_MI2 = 0;
				widePulseLevel = 0;
			}
		}

		switch (nextHead) {
		case 0:
			// 0 出现的时候对continues1归零，continue0++
			continuousEqualsZero_MI2++;
			if (continuousEqualsZero_MI2 > 15) {
				continuousEqualsZero_MI2 = 0;
			}
			continuousEqualsOne_MI2 = 0;
			break;

		case 1:

			continuousEqualsZero_MI2 = 0;
			continuousEqualsOne_MI2++;
			if (continuousEqualsOne_MI2 > 15) {
				continuousEqualsOne_MI2 = 0;
			}
			break;
		}
		
		return headFlg;
	}

	private boolean findWidthPulse(int nextHead) {
		boolean headFlg = false;

		// Checked before the counters update, so after 8 equal samples the next sample of any
		// value returns true and both counters restart.
		if ((continuousEqualsOne >= 8) || (continuousEqualsZero >= 8)) {
			headFlg = true;
			continuousEqualsOne = 0;
			continuousEqualsZero = 0;
		}

		switch (nextHead) {
		case 0:
			// 0 出现的时候对continues1归零，continue0++
			continuousEqualsZero++;
			continuousEqualsOne = 0;
			break;

		case 1:
			continuousEqualsZero = 0;
			continuousEqualsOne++;
			break;
		}
		
		return headFlg;
	}

	private void parseData(List<Integer> rawData) {
		try {

			List<Short> byteList = new ArrayList<Short>();
			int d = 0;
			int i, j, f = 0;
			// A group spans 10 bits, a 0 start bit at i and a 1 stop bit at i+9; on a match i
			// jumps past the group, otherwise it slides by one.
			for (i = 0; i < rawData.size() - 9;) {
				String start1 = String.valueOf(rawData.get(i));
				String stop = String.valueOf(rawData.get(i + 9));
				if (start1.equals("0")) {
					if (stop.equals("1")) {
						// # start and stop bits coming up.
						f = i;
						// # yes so decode the byte.
						i += 10;
						if ((f + 9) >= rawData.size()) {
							continue;
						}
						d = 0;

						int tempI = f + 1;
						// Bits are shifted in from f+8 down to f+1, so f+1 becomes the least
						// significant bit; e.g. 1,0,0,0,0,0,0,0 after the start bit yields 1.
						for (j = 7; j >= 0; j--) {
							int bb = rawData.get(tempI + j);
							d = (d << 1) | bb;

						}
						byteList.add((short) d);
					} else {
						i++;
					}
				} else {
					i++;
				}
			}
			Message message = new Message();
			// Posted as what 2 even when no byte was decoded.
			message.what = 2;
			message.obj = byteList;
			handler.sendMessage(message);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
