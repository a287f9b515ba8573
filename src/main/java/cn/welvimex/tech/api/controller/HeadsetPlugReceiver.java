/*
 * Watches headset plug broadcasts and drives the link to the card terminal over the audio jack. On
 * plug-in it clears the shared send queue and resets packet counters. If not yet connected, it
 * starts recording and runs a timer that resends the connect request, picking an output amplitude
 * from a model table, a saved preference or the attempt count. Once the link is up or the headset
 * is gone, the timer starts the SendMsgQueue thread and stops. The handler checks each response
 * frame's header CRC before passing it to the controller, and on unplug the shared global flags
 * are reset.
 */
package cn.welvimex.tech.api.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import cn.welvimex.tech.api.constant.CRCUtil;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.Utils;
import cn.welvimex.tech.api.dao.EventListener.HeadSetStateListener;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;
import cn.welvimex.tech.api.pcm.AudioDataDecode;
import cn.welvimex.tech.api.pcm.AudioDataEncode;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Audio headset insert receive broadcast
 *
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

    /**
     * Serves as both the preferences file name and the key under which the working amplitude is
     * saved as a string.
     */
    private final static String PREFERENCES_NAME = "amplitude";

    private CardInfoController cic;

    private SharedPreferences spf;

    private Thread sendThread;

    private SendMsgQueue sendMsgQueue;

    private Context context;

    /**
     * One Timer per receiver; each call to connectDevices schedules another task on it.
     */
    private Timer timer = new Timer();

    private static final int lowAmplitude = 0;

    private static final int highAmplitude = 1;

    /**
     * Looked up by exact Build.MODEL string in step <1>; a listed model always gets its table
     * value, ahead of any saved preference.
     */
    private static Map<String, Integer> phone2Amplitude = new HashMap<String, Integer>();

    /**
     * Attempts in the current connect cycle; set to 0 when a cycle starts and again after the
     * tenth attempt.
     */
    private int connectTimes;

    // Some common kinds of mobile phones
    static {
        phone2Amplitude.put("GT-I9103", lowAmplitude); // Samsung
        phone2Amplitude.put("GT-I9000", lowAmplitude);
        phone2Amplitude.put("GT-S5830", lowAmplitude);
        phone2Amplitude.put("HTC A510c", lowAmplitude);   //HtC
        phone2Amplitude.put("HTC Desire S", lowAmplitude);
        phone2Amplitude.put("HTC ONE X", lowAmplitude);
        phone2Amplitude.put("XT928", lowAmplitude);  // Motorola(motoo)
        phone2Amplitude.put("MI-ONE C1", lowAmplitude);  //xiaomi
        phone2Amplitude.put("MI 1S", lowAmplitude);
        phone2Amplitude.put("MI 2S", highAmplitude);
        phone2Amplitude.put("HUAWEI C8812", highAmplitude);  //huawei
        phone2Amplitude.put("U9200", highAmplitude);
        phone2Amplitude.put("HUAWEI U9508", lowAmplitude);
    }

    public HeadsetPlugReceiver(Context context) {
        this.context = context;
        // The handler field initializer runs before this constructor body, so the controller
        // receives a non-null handler here.
        this.cic = new CardInfoController(handler);
        // The queue is built now, but its thread is started only from the connect timer task.
        this.sendMsgQueue = new SendMsgQueue(context);
        this.spf = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a "state" extra are ignored, and so are state values other than 0 and
        // 1.
        if (intent.hasExtra("state")) {
            // Pull out
            if (intent.getIntExtra("state", 0) == 0) {
                outofHeadset();

            }
            // Plug in
            else if (intent.getIntExtra("state", 0) == 1) {
                inHeadset();
            }
        }
    }

    /**
     * Device be inserted headset
     */
    private void inHeadset() {
        // Dropping leftover commands before the sequence counters reset keeps stale packets from
        // being sent in the new session.
        SendMsgQueue.queue.clear();
        DeviceImpl.headSetStateListener.getHeadSetState(HeadSetStateListener.DEVICE_IN);
        // Set parameter values
        GlobalConstant.hasHeadSet = true;
        GlobalConstant.currentPacketSeq = 0;
        OrderConstant.PACKET_SEQUENCE = 0;

        Utils.setMaxVolume(context);
        // Connection terminal
        if (!GlobalConstant.isConnected) {
            // When already connected, no recording or timer is started.
            connectDevices();
        }
    }

    /**
     * Device be outof headset
     */
    private void outofHeadset() {
        // Stop recording and reset the connection and upgrade state
        DeviceImpl.headSetStateListener.getHeadSetState(HeadSetStateListener.DEVICE_OUT);
        if (cic.getRecordState()) {
            // The state check keeps stopRecording from being called when nothing is recording.
            cic.stopRecording();
        }
        GlobalConstant.currentPacketSeq = 0;
        OrderConstant.PACKET_SEQUENCE = 0x0;
        // With checkCustomerPassed false, SendMsgQueue.insert accepts only instruction 20 until
        // the check passes again; hasHeadSet false ends the send thread's loop, and isConnected
        // false lets the next plug-in reconnect.
        GlobalConstant.checkCustomerPassed = false;
        GlobalConstant.isConnected = false;
        GlobalConstant.hasHeadSet = false;
        AudioDataDecode.startFlag = false;
        GlobalConstant.isUpgrading = false;
    }

    /**
     * Connecting devices
     */
    private void connectDevices() {

        if (!cic.getRecordState()) cic.startRecording();

        // Query the time
        long queryTimes = OrderConstant.reTransportTime(OrderConstant.requestOrder(OrderConstant.REQ_CONNECT)) - 700L;
        // The timer period is the connect request's retransport time minus 700 ms; for example,
        // 2000 becomes 1300. Timer.schedule needs this to be positive.
        connectTimes = 0;// Number connections

        // The first attempt runs at once, then once every queryTimes milliseconds.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                // Runs once the headset is gone or the link is up. It starts the send thread and,
                // with the link up, stores the amplitude used, so later attempts read it in step <2>.
                if (!GlobalConstant.hasHeadSet || GlobalConstant.isConnected) {
                    // When started because the headset is gone, the new thread's run loop exits at
                    // once since hasHeadSet is false.
                    sendThread = new Thread(sendMsgQueue);
                    sendThread.start();
                    if (GlobalConstant.isConnected) {
                        SharedPreferences.Editor editor = spf.edit();
                        // Saved as a decimal string and read back with Integer.valueOf in step
                        // <2>.
                        editor.putString(PREFERENCES_NAME, String.valueOf(AudioDataEncode.amplitude));
                        editor.apply();
                    }
                    // cancel() stops only this task, not the shared timer.
                    cancel();
                    return;
                }

                // <1>Matching mobile models
                if (phone2Amplitude != null && !phone2Amplitude.isEmpty() && phone2Amplitude.containsKey(Build.MODEL)) {
                    AudioDataEncode.amplitude = phone2Amplitude.get(Build.MODEL);
                    System.out.println("-----MODEL------------>" + Build.MODEL);
                } else {
                    // <2>Reading amplitude from the preferences
                    String amplitude = spf.getString(PREFERENCES_NAME, "");
                    // With nothing saved, connectTimes is checked before it is incremented: runs 1
                    // to 7 see 0 to 6 and use low amplitude, and runs 8 to 10 see 7 to 9 and use
                    // high.
                    if (amplitude == null || amplitude.equals("")) {
                        // Switch to high amplitude after several failed attempts
                        if (connectTimes >= 7) {
                            AudioDataEncode.amplitude = highAmplitude;
                        } else if (connectTimes < 7) {
                            AudioDataEncode.amplitude = lowAmplitude;
                        }

                    } else {
                        AudioDataEncode.amplitude = Integer.valueOf(amplitude);
                    }
                }
                connectTimes++;
                // On the tenth attempt, recording stops, the task is cancelled, a timeout is
                // posted to the handler and the counter is reset.
                if (connectTimes >= 10) {

                    if (cic.getRecordState()) {
                        cic.stopRecording();
                    }

                    cancel();
                    Message message = new Message();
                    // The handler turns -1 into a DEVICE_CHECKED_TIMEOUT notice on its own thread.
                    message.what = -1;
                    handler.sendMessage(message);
                    connectTimes = 0;
                }

                // Repeat connection
                cic.sendInstruction(OrderConstant.requestOrder(OrderConstant.REQ_CONNECT));
                // RESP_CONNECT is REQ_CONNECT | 0x80, the same reply-code rule SendMsgQueue uses
                // (instruction | 0x80).
                GlobalConstant.expectedInstruction = OrderConstant.RESP_CONNECT;
            }
        }, 0, queryTimes);

    }

    /**
     * Receiver data
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // What 2 carries is the response list of shorts, -1 signals a connect timeout, and any
            // other code is ignored.
            switch (msg.what) {

                case 2:
                    /**
                     * Response Data
                     */
                    List<Short> listDatas = (List<Short>) msg.obj;
                    // A response with fewer than 6 shorts cannot hold the 4 header shorts plus 2
                    // CRC shorts, so it is dropped.
                    if (listDatas != null && listDatas.size() >= 6) {
                        handleResponseData(listDatas);
                    }
                    break;

                case -1:
                    DeviceImpl.headSetStateListener.getHeadSetState(HeadSetStateListener.DEVICE_CHECKED_TIMEOUT);
                    break;
                default:
                    break;
            }
        }

        /**
         * Data processing response from the terminal
         *
         * @param listDatas
         */
        private void handleResponseData(List<Short> listDatas) {
            short[] responseData = new short[listDatas.size()];
            for (int i = 0; i < listDatas.size(); i++) {
                responseData[i] = listDatas.get(i);
            }
            // The CRC covers only the first 4 shorts, and responseData[4] and [5] must match the
            // two shorts that CRCUtil.getCRC16 returns.
            short[] headData = new short[4];
            for (int i = 0; i < 4; i++) {
                headData[i] = responseData[i];
            }

            int headCrc0 = responseData[4];
            int headCrc1 = responseData[5];

            short[] headCRC = CRCUtil.getCRC16(headData);
            // Frames whose CRC does not match are dropped without notice.
            if (headCrc0 == headCRC[0] && headCrc1 == headCRC[1]) {
                cic.handleMsg(responseData);
            }

        }

    };

    /**
     * The message bytes use the platform default charset. When powerControl is true the file is
     * appended to, otherwise it is truncated. Any exception is printed and swallowed.
     */
    public static void writeFileSdcard(String fileName, String message, boolean powerControl) {
        try (FileOutputStream fout = new FileOutputStream(fileName, powerControl)) {
            byte[] bytes = message.getBytes();
            fout.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
