package cn.welvimex.tech.api.pcm;

import cn.welvimex.tech.api.constant.GlobalConstant;

/**
 * Turns a request frame into 16-bit PCM at GlobalConstant.S_FREQUENCY. Each value is sent as 10
 * bits: a 0 start bit, eight data bits least significant first, and a 1 stop bit. A 1 bit is the
 * positive peak and a 0 bit the negative peak, each held for 5 samples (4410 bit/s).
 */
public class AudioDataEncode {

	/**
	 * Output level: 0 low, 1 high. HeadsetPlugReceiver picks it from the phone model or from its
	 * stored preference.
	 */
	public static int amplitude = 0;

	private static final int BIT_RATE = 4410;
	private static final int SAMPLES_PER_BIT = GlobalConstant.S_FREQUENCY / BIT_RATE;
	// 帧前后的空闲位(高电平)
	private static final int IDLE_BITS = 20;
	private static final short LOW_PEAK = 16000;
	private static final short HIGH_PEAK = 32000;

	private AudioDataEncode() {
	}

	/**
	 * Encodes one frame, with idle 1 bits before and after it.
	 */
	public static short[] encodePacket(short[] packetData) {
		short peak = amplitude == 1 ? HIGH_PEAK : LOW_PEAK;
		short[] pcm = new short[(IDLE_BITS * 2 + packetData.length * 10) * SAMPLES_PER_BIT];
		int pos = 0;
		for (int i = 0; i < IDLE_BITS; i++) {
			pos = putBit(pcm, pos, 1, peak);
		}
		for (short value : packetData) {
			pos = putBit(pcm, pos, 0, peak);
			for (int j = 0; j < 8; j++) {
				pos = putBit(pcm, pos, (value >> j) & 1, peak);
			}
			pos = putBit(pcm, pos, 1, peak);
		}
		for (int i = 0; i < IDLE_BITS; i++) {
			pos = putBit(pcm, pos, 1, peak);
		}
		return pcm;
	}

	private static int putBit(short[] pcm, int pos, int bit, short peak) {
		short sample = (short) (bit == 1 ? peak : -peak);
		for (int i = 0; i < SAMPLES_PER_BIT; i++) {
			pcm[pos++] = sample;
		}
		return pos;
	}
}
