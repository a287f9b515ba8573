/*
 * Holds command packets, short arrays with the instruction code at index 2 and a packet sequence
 * in the low 4 bits of index 1. Callers add packets through insert, and run, on its own thread,
 * sends them one at a time in stop-and-wait fashion. run takes a new packet only while
 * GlobalConstant.responseSuccess is true: getTask sets it false, the packet is sent, and the loop
 * waits for other code to set it true again. An unanswered packet is sent up to 5 times; after
 * that its listener gets a timeout through sendTimeOut and the whole queue is cleared. The loop
 * lasts only while a headset is present.
 */
package cn.welvimex.tech.api.controller;

import android.content.Context;

import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.Utils;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Send a queue of information processing command packets
 *
 */
public class SendMsgQueue implements Runnable {

    /**
     * Static, so insert, HeadsetPlugReceiver's clear and the send thread all share one queue;
     * ConcurrentLinkedQueue lets callers offer while the send thread polls.
     */
    public static volatile Queue<short[]> queue = new ConcurrentLinkedQueue<short[]>();

    private CardInfoController cic;

    /**
     * Sends of the packet in flight; reset whenever run takes a new packet.
     */
    private int reSendTimes;

    private Context context;

    public SendMsgQueue(Context context) {
        this.context = context;
        this.cic = new CardInfoController();
    }

    /**
     * Insert command tag
     *
     * @param msg
     */
    public static void insert(short[] msg) {
        // Without a headset, the packet is dropped silently.
        if (GlobalConstant.hasHeadSet) {
            try {
                // A packet shorter than 3 elements throws here; the catch below prints it and
                // drops the packet.
                short currentInstruction = msg[2];
                switch (currentInstruction) {
                    // Only instruction 20 is queued before the customer check passes; any other
                    // code throws and is dropped until checkCustomerPassed is true.
                    case 20:
                        offerInstruction(msg, currentInstruction);
                        break;
                    default:
                        if (GlobalConstant.checkCustomerPassed) {
                            offerInstruction(msg, currentInstruction);
                        } else {
                            throw new Exception("Your customer code is not matched,Please check it.");
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Insertion command
     *
     * @param msg
     * @param currentInstruction
     * @throws Exception
     */
    private static void offerInstruction(short[] msg, short currentInstruction)
            throws Exception {
        // An empty queue accepts the packet without the size or duplicate checks.
        if (queue == null || queue.isEmpty()) {
            queue.offer(msg);

            // Packet Sequence increment
            OrderConstant.PACKET_SEQUENCE++;

        } else {
            int size = queue.size();
            // The queue reaches at most 16 entries through this path: at size 15 one more is
            // offered, and at 16 the call throws and the caller prints it.
            if (size > 15) {
                throw new Exception("The size of message queue should less than 15");
            }
            // Outside an upgrade, a packet whose instruction code matches one already queued is
            // dropped and PACKET_SEQUENCE is not advanced. During an upgrade every packet is kept,
            // even with repeated codes.
            if (!GlobalConstant.isUpgrading) {
                // If the queue already holds this instruction, discard the new one
                Iterator<short[]> itera = queue.iterator();
                while (itera.hasNext()) {
                    short[] elements = itera.next();
                    short instruction = elements[2];
                    if (instruction == currentInstruction) {
                        return;
                    }
                }
                // Add to the queue
                queue.offer(msg);
                // Packet Sequence increment
                OrderConstant.PACKET_SEQUENCE++;

            } else {
                // Add to the queue
                queue.offer(msg);
                // Packet Sequence increment
                OrderConstant.PACKET_SEQUENCE++;
            }
        }
    }

    /**
     * Remove the data and return
     *
     * @return
     */
    private short[] getTask() {
        short[] result = null;
        try {
            // responseSuccess is cleared only when a packet is actually taken, so an empty queue
            // leaves it true and run keeps polling.
            if (!queue.isEmpty()) {
                GlobalConstant.responseSuccess = false;
                result = queue.poll();
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The packet in flight, kept across loop passes for resending; null means nothing is pending.
     */
    short[] instruction = null;

    @Override
    public void run() {
        // The thread ends once hasHeadSet is cleared on unplug; HeadsetPlugReceiver starts a new
        // one after the next connect cycle.
        while (GlobalConstant.hasHeadSet) {
            // Until the current packet is answered or times out, the same instruction stays in
            // place and is resent.
            if (GlobalConstant.responseSuccess) {
                instruction = getTask();
                reSendTimes = 0;
            }

            if (instruction == null) {
                try {
                    // With nothing pending, the loop polls every 10 ms.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            try {
                if (GlobalConstant.hasHeadSet) {
                    if (!GlobalConstant.responseSuccess) {
                        GlobalConstant.currentPacketSeq = (short) (instruction[1] & 0xf);// Record the current packet sequence
                        // The reply code is the request code with bit 0x80 set; for example,
                        // instruction 0x10 expects 0x90.
                        GlobalConstant.expectedInstruction = (short) (instruction[2] | 0x80);
                        reSendTimes++;
                        // Passes 1 to 5 transmit the packet; the sixth pass without a reply
                        // reports the timeout instead of sending.
                        if (reSendTimes > 5) {
                            reSendTimes = 0;
                            int order = instruction[2];
                            // Setting responseSuccess true lets the next pass take a packet again.
                            // Clearing the queue drops every pending command, and only this one's
                            // listener hears of a timeout.
                            GlobalConstant.responseSuccess = true;
                            instruction = null;
                            sendTimeOut(order);
                            queue.clear();
                            continue;
                        }

                        // Volume is raised to maximum before every transmission, resends included.
                        Utils.setMaxVolume(context);// set max volume
                        cic.sendInstruction(instruction);
                        // The wait deadline is the packet's retransport time, replaced by a fixed
                        // 3000 ms while upgrading.
                        long timeout = System.currentTimeMillis()
                                + OrderConstant.reTransportTime(instruction);
                        if (GlobalConstant.isUpgrading) {
                            timeout = System.currentTimeMillis() + 3000;
                        }
                        // Polls in 10 ms steps. A reply clears instruction so the next pass takes
                        // a new packet, while a passed deadline leaves it set so the next pass
                        // resends.
                        do {
                            Thread.sleep(10);
                            if (GlobalConstant.responseSuccess) {
                                instruction = null;
                                break;
                            }
                        } while (System.currentTimeMillis() < timeout);

                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Device timeout processing
     *
     * @param order
     */
    private void sendTimeOut(int order) {
        // Maps the timed-out instruction code to its listener. KEY_DOWN_REQ and
        // MASTER_KEY_DOWN_REQ both report to keyDownListener, and codes not listed go to the
        // generic instructionListener.
        switch (order) {
            case OrderConstant.CARD_NO_REQ:
                DeviceImpl.cardNOListener.isTimeout(true);
                break;
            case OrderConstant.REQ_GENERATE_SERIAL:
                DeviceImpl.injectSNListener.isTimeout(true);
                break;
            case OrderConstant.REQ_DEVICE_SERIAL:
                DeviceImpl.snListener.getSnTimeout(true);
                break;
            case OrderConstant.QUERY_STATE_REQ:
                DeviceImpl.deviceStateListener.isTimeout(true);
                break;
            case OrderConstant.TRACK_DATA_REQ:
                DeviceImpl.trackDataListener.isTimeout(true);
                break;
            case OrderConstant.RESET_DEVICE_REQ:
                DeviceImpl.resetDeviceListener.isTimeout(true);
                break;
            case OrderConstant.KEY_DOWN_REQ:
                DeviceImpl.keyDownListener.isTimeout(true);
                break;
            case OrderConstant.REQ_QUERY_KEY:
                DeviceImpl.keyStateListener.isTimeout(true);
                break;
            case OrderConstant.QUEYR_KVC_REQ:
                DeviceImpl.kvcListener.isTimeout(true);
                break;
            case OrderConstant.CMD_CLEAR_KEYS:
                DeviceImpl.clearAllKeysListener.isTimeout(true);
                break;
            case OrderConstant.MASTER_KEY_DOWN_REQ:
                DeviceImpl.keyDownListener.isTimeout(true);
                break;
            case OrderConstant.REQ_QUERY_VERSION:
                DeviceImpl.versionListener.getVersionTimeout(true);
                break;
            case OrderConstant.REQ_QUERY_ORDER_AMOUNT:
                DeviceImpl.orderAmountListener.isTimeout(true);
                break;
            case OrderConstant.QUERY_ORDER_ID_REQ:
                DeviceImpl.orderIdListener.isTimeout(true);
                break;
            case OrderConstant.REQ_SET_TIMEOUT:
                DeviceImpl.operationTimeOutListener.isTimeout(true);
                break;
            case OrderConstant.CONSUME_REQ:
                DeviceImpl.swiperCardListener.isTimeout(true);
                break;
            case OrderConstant.RESET_MAGRCARD_REQ:
                DeviceImpl.magHeadListener.isTimeout(true);
                break;
            case OrderConstant.CMD_GET_PINBLOCK:
                DeviceImpl.pinListener.isTimeout(true);
                break;
            case OrderConstant.CMD_GET_TRACK2:
                DeviceImpl.track2Listener.isTimeout(true);
                break;
            case OrderConstant.CMD_CLEAR_TRACK2:
                DeviceImpl.clearTrack2Listener.isTimeout(true);
                break;
            case OrderConstant.CMD_GET_MAC:
                DeviceImpl.macListener.isTimeout(true);
                break;
            case OrderConstant.WRITE_DATA:
                DeviceImpl.writeDataListener.isTimeout(true);
                break;
            case OrderConstant.READ_DATA:
                DeviceImpl.readDataListener.isTimeout(true);
                break;
            case OrderConstant.ENC_MASTER_KEY:
                DeviceImpl.masterKeyListener.isTimeout(true);
                break;
            case OrderConstant.WRITE_CONFIGS:
                DeviceImpl.posWriteConfigs.isTimeout(true);
                break;
            case OrderConstant.READ_CONFIGS:
                DeviceImpl.posReadConfigs.isTimeout(true);
                break;
            case OrderConstant.RESET_MAC_MODE1_REQ:
                DeviceImpl.resetMacMode1Listener.isTimeout(true);
                break;
            case OrderConstant.CALC_MAC_MODE1_REQ:
                DeviceImpl.calcMode1CalcListener.isTimeout(true);
                break;
            case OrderConstant.RESET_MAC_MODE_X919_REQ:
                DeviceImpl.resetMacModeX919Listener.isTimeout(true);
                break;
            case OrderConstant.CALC_MAC_MODE_X919_REQ:
                DeviceImpl.calcModeX919CalcListener.isTimeout(true);
                break;
            case OrderConstant.REQ_SETPIN_LEN:
                DeviceImpl.setPinLenListener.isTimeout(true);
                break;
            case OrderConstant.REQ_GETPIN_LEN:
                DeviceImpl.getPinLenListener.isTimeout(true);
                break;
            case OrderConstant.REQ_QUERY_ACTIVE_STATE:
                DeviceImpl.activeStateListener.isTimeout(true);
                break;
            case OrderConstant.REQ_UPGRADE_FILE:
                DeviceImpl.upgradeListener.isTimeout(true);
                break;
            default:
                // The generic listener is null-checked before it is called.
                if (DeviceImpl.instructionListener != null) {
                    DeviceImpl.instructionListener.isTimeout(true);
                }
                break;
        }
    }
}
