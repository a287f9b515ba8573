package cn.welvimex.tech.api.pcm;

import android.media.AudioManager;
import android.media.AudioTrack;

import cn.welvimex.tech.api.constant.GlobalConstant;

/**
 * Plays request frames to the terminal through the headset output. Each instance keeps one
 * streaming AudioTrack, created on the first frame and left playing.
 */
public class AudioDataSend {

	private AudioTrack audioTrack;

	public AudioDataSend() {
	}

	/**
	 * Encodes the frame with AudioDataEncode and writes it to the track as little-endian 16-bit
	 * PCM. The decoder only reads replies while AudioDataDecode.startFlag is true, so the flag is
	 * set before the frame goes out.
	 */
	public synchronized void sendPacketData(short[] packetData) {
		AudioDataDecode.startFlag = true;
		short[] pcm = AudioDataEncode.encodePacket(packetData);
		byte[] bytes = new byte[pcm.length * 2];
		for (int i = 0; i < pcm.length; i++) {
			bytes[2 * i] = (byte) (pcm[i] & 0xff);
			bytes[2 * i + 1] = (byte) ((pcm[i] >> 8) & 0xff);
		}
		if (audioTrack == null) {
			int bufferSize = Math.max(bytes.length, AudioTrack.getMinBufferSize(GlobalConstant.S_FREQUENCY,
					GlobalConstant.CHANNEL_CONFIGURATION, GlobalConstant.AUDIO_ENCODING));
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, GlobalConstant.S_FREQUENCY,
					GlobalConstant.CHANNEL_CONFIGURATION, GlobalConstant.AUDIO_ENCODING, bufferSize,
					AudioTrack.MODE_STREAM);
			audioTrack.play();
		}
		audioTrack.write(bytes, 0, bytes.length);
	}
}
