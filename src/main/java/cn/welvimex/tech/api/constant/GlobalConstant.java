/*
 * Holds fixed audio-capture and headset settings together with mutable static flags that several
 * parts of the app use to share link, upgrade and MAC-calculation state. Most flags are volatile
 * so a write made on one thread is seen by others, though read-modify-write updates remain
 * non-atomic.
 */
package cn.welvimex.tech.api.constant;

import android.media.AudioFormat;

public final class GlobalConstant {

    //sample rate
    public static final int R_FREQUENCY = 44100;
    /**
     * Half the receive rate: 44100 / 2 = 22050.
     */
    public static final int S_FREQUENCY = R_FREQUENCY / 2;
    /**
     * Mono capture with 16-bit PCM samples.
     */
    public static final int CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    //headset plugin/unplug
    public static final String HEADSET_PLUG = "android.intent.action.HEADSET_PLUG";
    /**
     * Marks a headset connection that is kept across checks.
     */
    public static final int HEADSET_CONNECTED_KEEP = 2;

    public static volatile boolean isInkernel = false;
    public static volatile boolean isConnected;
    public static volatile boolean hasHeadSet = false;
    public static volatile boolean loadUpgrade = false;
    public static volatile boolean isUpgrading = false;
    public static boolean checkCustomerPassed = false;
    public static volatile boolean responseSuccess;
    /**
     * Held as short values, so the range is -32768 to 32767.
     */
    public static volatile short currentPacketSeq;
    public static volatile short expectedInstruction;

    public static volatile boolean calcMacCompleted = false;
    public static volatile boolean calcMacX919Completed = false;
    public static volatile boolean calcMacRESP = false;
}
