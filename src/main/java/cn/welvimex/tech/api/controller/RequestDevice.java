package cn.welvimex.tech.api.controller;

import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.ToolsUtil;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All request method
 *
 */
public class RequestDevice {

    /**
     * This controller is separate from the ones created by HeadsetPlugReceiver and SendMsgQueue.
     */
    private CardInfoController cic = new CardInfoController();

    public RequestDevice() {
    }

    /**
     * Attempt counter shared by the timer task. Each call to reqUpgradeKernel resets it.
     */
    int times = 0;

    /**
     * Regularly send the upgrade kernel request until the terminal accepts it
     * or the number of attempts is exhausted.
     */
    public void reqUpgradeKernel() {
        // Flags are reset before scheduling because the first tick runs immediately (delay 0).
        times = 0;
        GlobalConstant.loadUpgrade = false;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Headset removal ends the loop with a timeout callback. loadUpgrade turning true
                // ends it with no callback.
                if (!GlobalConstant.hasHeadSet) {
                    timer.cancel();
                    DeviceImpl.upgradeListener.isTimeout(true);
                } else if (!GlobalConstant.loadUpgrade) {
                    // The counters are reset on every resend, so each upgrade request goes out
                    // with sequence 0 and index 0.
                    OrderConstant.PACKET_SEQUENCE = 0; // Because upgrade the system, so sequence
                    GlobalConstant.currentPacketSeq = 0;
                    OrderConstant.PACKET_INDEX = 0; // The initial value upgrade kernel transmission sequence 0
                    GlobalConstant.expectedInstruction = OrderConstant.RESP_UPGRADE_KERNEL;
                    // The file length comes from this same controller, so initializeUpgrade must
                    // have loaded the file on this instance first.
                    cic.sendInstruction(OrderConstant.reqUpgradeKernel(cic.getFileBytesLen()));

                    times++;
                    // With a 500 ms period and 9 sends at 0, 500 … 4000 ms, the timeout is
                    // reported right after the 9th send, about 4 s after the call.
                    if (times >= 9) {
                        timer.cancel();
                        DeviceImpl.upgradeListener.isTimeout(true);
                    }
                } else {
                    timer.cancel();
                }


            }
        }, 0, 500);

    }

    /**
     * Parse Upgrade kernel file data
     */
    public boolean initializeUpgrade(String filePath) {
        // Returns the parse result. Call this before reqUpgradeKernel so a file length is
        // available.
        return cic.readFileData(filePath);
    }

    public boolean initializeUpgrade(InputStream is) {
        return cic.readFileData(is);
    }

    /**
     * Get kernel version information
     */
    public String getKernelVersion(String filePath) {
        // If readVersion returns null, the exception from contains is caught and null is returned.
        String version = cic.readVersion(filePath);
        try {
            // "VERSION:" is 8 characters, and those first 8 are removed.
            if (version.contains("VERSION:")) {
                version = version.substring("VERSION:".length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Get legacy kernel file version information for the project
     */
    public String getKernelVersion() {
        String version = cic.readVersion();
        try {
            if (version.contains("VERSION:")) {
                version = version.substring("VERSION:".length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Request the Version Device .so file
     */
    public void reqLibVersion() {
        // Every request below only enqueues. SendMsgQueue.insert drops it silently without a
        // headset, and any instruction other than code 20 also needs checkCustomerPassed. The
        // caller is never told about a refusal.
        SendMsgQueue.insert(OrderConstant.reqGetLibVersion());
    }

    /**
     * Signed upgrades kernel documents
     */
    public boolean isSigned(InputStream is) {
        return cic.dataSigned(is);
    }

    /**
     * Main key request to load instructions for
     *
     * @param masterKeyIndex For specific grouping specific description
     * @param masterPackage  Key plain text is without TMK (primary key )encryption its middle section
     *                       If load (primary key) TMK , message body is arranged as follows:
     *                       plain text the tmk bth
     */
    public void reqInjectMasterKey(short masterKeyIndex, short[] masterPackage) {
        SendMsgQueue.insert(OrderConstant.injectMasterKey(masterKeyIndex, masterPackage));
    }

    /**
     * Injection working keys request instruction
     *
     * @param macPackage
     */
    public void reqInjectKey(short[] macPackage) {
        SendMsgQueue.insert(OrderConstant.keyDownloadREQ(macPackage));
    }

    /**
     * Consumer consumer ordering request instructions
     *
     * @param info
     */
    public void reqConsume(short[] info) {
        SendMsgQueue.insert(OrderConstant.consumeREQ(info));
    }

    /**
     * reset devices request instruction
     */
    public void resetDevice() {
        SendMsgQueue.insert(OrderConstant.resetDeviceREQ());
    }

    /**
     * Query device state request instruction
     */
    public void queryDeviceState() {
        SendMsgQueue.insert(OrderConstant.deviceStateREQ());
    }

    /**
     * reset magnetic card head
     */
    public void resetMagHead() {
        SendMsgQueue.insert(OrderConstant.resetMageCardREQ());
    }

    /**
     * Swiper cards Request instruction
     */
    public void reqTrackData() {
        SendMsgQueue.insert(OrderConstant.trackDataREQ());
    }

    /**
     * Get credit card number request instruction
     */
    public void getCardNO() {
        SendMsgQueue.insert(OrderConstant.cardNOREQ());
    }

    /**
     * Check if the specified key request instructions exist
     *
     * @param typeIndex Specify the key type and index
     */
    public void queryKeyExist(short[] typeIndex) {
        SendMsgQueue.insert(OrderConstant.queryKeyIsExist(typeIndex));
    }

    /**
     * Request verification value get KVC
     */
    public void getKVC(short[] typeIndex) {
        SendMsgQueue.insert(OrderConstant.requestQueryKvc(typeIndex));
    }

    /**
     * Query device order number
     */
    public void queryOrderId() {
        SendMsgQueue.insert(OrderConstant.queryOrderId());
    }

    /**
     * Query tranform total amount of
     */
    public void queryOrderAmount() {
        SendMsgQueue.insert(OrderConstant.queryOrderAmount());
    }

    /**
     * Access device version information
     */
    public void queryVersion() {
        SendMsgQueue.insert(OrderConstant.queryDeviceVersion());
    }

    /**
     * Query Serial Number
     */
    public void queryDeviceSn() {
        // REQ_DEVICE_SERIAL matches its case in SendMsgQueue.sendTimeOut, so a timeout reaches
        // snListener.
        SendMsgQueue.insert(OrderConstant.requestOrder(OrderConstant.REQ_DEVICE_SERIAL));
    }

    /**
     * Set device timeout
     */
    public void sendSetTimout(short[] timeOut) {
        SendMsgQueue.insert(OrderConstant.requestSetTimeOut(timeOut));
    }

    /**
     * Custom data packets
     */
    public void sendCustomPackte(short[] dataPacket) {
        // Queued unchanged. insert reads index 2 as the instruction code, so a shorter array
        // throws inside insert and is only printed.
        SendMsgQueue.insert(dataPacket);
    }

    /**
     * Set up a PIN password max input
     *
     * @param content minimum length of the high 4 bits maximum bit length 4
     */
    public void setPinLength(short[] content) {
        SendMsgQueue.insert(OrderConstant.setPinLen(content));
    }

    /**
     * Request for PIN Password line Length
     */
    public void getPinLength() {
        SendMsgQueue.insert(OrderConstant.getPinLen());
    }

    /**
     * Request factory key loading
     */
    public void requestInjectFk() {
        // Builds the same command as clearAllKeys.
        SendMsgQueue.insert(OrderConstant.clearKeysCmd());
    }

    /**
     * To load key serial numbers
     *
     * @param sn
     */
    public void injectSN(String sn) {
        // A null sn throws here, before anything is queued.
        SendMsgQueue.insert(OrderConstant.requestGenerateSerail(ToolsUtil.BCD2ASC(sn.toCharArray())));
    }

    /**
     * Query product activation status
     */
    public void queryActiveState() {
        SendMsgQueue.insert(OrderConstant.queryDeviceActive());
    }

    /**
     * Get Track 2 data requests
     */
    public void reqGetTrack2() {
        SendMsgQueue.insert(OrderConstant.getTrack2());
    }

    /**
     * Get the PIN data requests
     */
    public void reqGetPinBlock() {
        SendMsgQueue.insert(OrderConstant.getPin());
    }

    /**
     * Clear Track 2
     */
    public void reqClearTrack2() {
        SendMsgQueue.insert(OrderConstant.clearTrack2());
    }

    /**
     * To obtain information about ciphertext MAC
     *
     * @param plainText
     */
    public void reqGetMac(short[] plainText) {
        SendMsgQueue.insert(OrderConstant.getEncryptedMac(plainText));
    }

    /**
     * Data is written to the terminal
     */
    public void reqWriteData(short[] data) {
        SendMsgQueue.insert(OrderConstant.writeData(data));
    }

    /**
     * Write configuration information to devices
     *
     * @param data Data is written to send packets
     */
    public void writeConfigs(short[] data) {
        SendMsgQueue.insert(OrderConstant.writeConfigs(data));
    }

    /**
     * The terminal is read to the write request instruction data packet
     *
     * @param data Data read out request instruction packet
     */
    public void readConfigs(short[] data) {
        SendMsgQueue.insert(OrderConstant.readConfigs(data));
    }

    /**
     * Terminal read data requests
     */
    public void reqReadData(short[] data) {
        SendMsgQueue.insert(OrderConstant.readData(data));
    }

    /**
     * To load the main key encryption requests
     *
     * @param encmasterKey encmasterkey up and load
     */
    public void reqInjectEncMasterKey(short[] encmasterKey) {
        SendMsgQueue.insert(OrderConstant.encMasterKeyDownloadREQ(encmasterKey));
    }

    /**
     * Remove all keys command
     */
    public void clearAllKeys() {
        SendMsgQueue.insert(OrderConstant.clearKeysCmd());
    }

    /**
     * Set up MAC algorithm one for the first Xor Algorithm data
     */
    public void resetMacMode1(short[] data) {
        SendMsgQueue.insert(OrderConstant.resetMacMode1REQ(data));
    }

    /**
     * MAC algorithm (designated one for calculation for the second time)
     *
     * @param data 1 interactive data request pattern model
     */
    public void calcMacMode1(short[] data) {
        SendMsgQueue.insert(OrderConstant.calcMacMode1REQ(data));
    }

    /**
     * Settings master keys and working keys to ANSI X9.19 algorithmic calculations MAC
     * For the first data for Xor Algorithms
     */
    public void resetMacModeX919(short[] data) {
        SendMsgQueue.insert(OrderConstant.resetMacModeX919REQ(data));
    }

    /**
     * Calculate MAC with ANSI X9.19 algorithm (second step)
     *
     * @param data
     */
    public void calcMacModeX919(short[] data) {
        SendMsgQueue.insert(OrderConstant.calcMacModeX919REQ(data));
    }

    /**
     * Try downloading key (without KVC)
     */
    public void reqInjectKeyWithoutkvc(short[] macPackage) {
        SendMsgQueue.insert(OrderConstant.keyWithoutKVCDownloadREQ(macPackage));
    }

}
