/*
 * Defines the numeric codes of a request/response protocol with a device and builds request
 * packets as short arrays. Each builder first calls outOfFF to mask the shared PACKET_SEQUENCE to
 * 0–15. It then forms a four-value header of start tag, sequence, command code and payload length,
 * and passes that header through CRCUtil.connectOrderCRC. When there is a payload, the payload
 * goes through connectOrderCRC on its own and a connectArray helper combines the two results,
 * header first. Every RESP code here is its request code plus 0x80, and reTransportTime derives a
 * wait value from a packet's length.
 */
package cn.welvimex.tech.api.constant;

/**
 * Holds only static members, so every builder in every caller reads and masks the same
 * PACKET_SEQUENCE.
 */
public class OrderConstant {
    /**
     * 设备类型-in_boot
     */
    public static final short IN_BOOT = 0x00;
    /**
     * 设备类型-in_kernel
     */
    public static final short IN_KERNEL = 0x01;
    /**
     * Divisor used only by reTransportTime; raising it lowers every computed wait except the fixed
     * null case.
     */
    private static int BPS = 4410;
    /**
     * 包头
     */
    public static short PAKG_START_TAG = (short) 0xfe;
    /**
     * 包序列
     */
    public  static volatile short PACKET_SEQUENCE=0x00;

    /**
     * Status numbers repeat across groups: 0x00 is success and key absent, 0x01 is fail and key
     * present, 0x02 is timeout and idle, 0x03 is over range and show order, and 0x06 is cancel and
     * PIN entry complete. A status can only be read against the command whose reply carries it.
     */
    public static final short SUCCESS_STATUS = 0x00;//request_success
    public static final short FAIL_STATUS = 0x01;// request_failed
    public static final short TIMEOUT_STATUS = 0x02;// request_timeout
    public static final short OVER_RANGE = 0x03; // overrange
    public static final short ERROR_STATUS = 0x0E; // error
    public static final short KEY_LOST = 0x05; // error
    public static final short LOCK_STATUS = 0x11; // error
    public static final short CANCEL_STATUS = 0x06; // 取消操作(用户按c键)
    public static final short IDLE_STATUS = 0x02; // wait
    public static final short SHOW_ORDER = 0x03; // show order
    public static final short KEY_EXIST = 0x01; // 密钥存在
    public static final short KEY_NOT_EXIST = 0x00; // 密钥不存在
    public static final short DEVICE_NOT_ACTIVE = 0x0f;


    /**
     * These run opposite to SUCCESS_STATUS and FAIL_STATUS: here 0x01 means the consume succeeded
     * and 0x00 that it failed.
     */
    public static final short FINAL_STATUS_FAIL = 0x00;// consume fail
    public static final short FINAL_STATUS_SUCCESS = 0x01;// consume success

    public static final short WAIT_SWIPE = 0x04;
    public static final short WAIT_ENTER_PWD = 0x05;
    public static final short ENTER_PWD_COMPLETE = 0x06;

    // 厂商密钥丢失
    public static final short FACTORY_KEY_MISS = 0x07;


    /**
     * Request codes keep the 0x80 bit clear and each response sets it, so REQ_CONNECT 0x01 pairs
     * with RESP_CONNECT 0x81.
     */
    public static final short REQ_CONNECT = (short) 0x01;
    public static final short RESP_CONNECT = (short) 0x81;


    // 获取版本
    public static final short REQ_LIB_VERSION = 0x02;
    public static final short RESP_LIB_VERSION = (short) 0x82;

    // 获取设备序列号
    public static final short REQ_DEVICE_SERIAL = 0x08;
    public static final short RESP_DEVICE_SERIAL = (short) 0x88;

    public static final short REQ_SET_TIMEOUT = 0x17;
    public static final short RESP_SET_TIMEOUT = (short) 0x97;

    // 获取版本
    public static final short REQ_QUERY_VERSION = 0x14;
    public static final short RESP_QUERY_VERSION = (short) 0x94;

    /**
     * Builds only the connect and device-serial requests, both with an empty payload and a length
     * field of 0. Any other type returns null, yet the sequence has already been masked, so
     * callers must check for null before sending.
     */
    public static short[] requestOrder(short type){
        outOfFF();
        short[] requestArray;
        switch (type){
            case REQ_CONNECT:
                requestArray = new short[]{
                        PAKG_START_TAG,PACKET_SEQUENCE,REQ_CONNECT,0
                };
                // The header is the whole packet here, so the connectOrderCRC result is returned
                // as is.
                requestArray=CRCUtil.connectOrderCRC(requestArray);
                break;
            case REQ_DEVICE_SERIAL:
                requestArray = new short[]{
                        PAKG_START_TAG,PACKET_SEQUENCE,REQ_DEVICE_SERIAL,0
                };
                requestArray=CRCUtil.connectOrderCRC(requestArray);
                break;
            default:
                requestArray = null;
                break;
        }
        return requestArray;
    }

    /**
     * Same empty-payload form as requestOrder, under the library version code 0x02.
     */
    public static short[] reqGetLibVersion(){
        outOfFF();
        short[] requestArray = new short[]{
                PAKG_START_TAG,PACKET_SEQUENCE,REQ_LIB_VERSION,0
        };
        requestArray=CRCUtil.connectOrderCRC(requestArray);
        return requestArray;
    }

    /**
     * The length field is the count of timeout values before any CRC processing. The header and
     * the values each pass through connectOrderCRC separately and are then combined. A null array
     * fails with NullPointerException at time_out.length, after the sequence has been masked.
     */
    public static short[] requestSetTimeOut(short[] time_out) {
        outOfFF();
        short[] temp = new short[]{
                PAKG_START_TAG,PACKET_SEQUENCE,REQ_SET_TIMEOUT,(short)time_out.length
        };
        temp=CRCUtil.connectOrderCRC(temp);
        temp=Utils.connectArray(temp,CRCUtil.connectOrderCRC(time_out));
        return temp;
    }

    /**
     * Empty-payload request under 0x14; this code differs from REQ_LIB_VERSION 0x02 and gets its
     * own reply code 0x94.
     */
    public static short[] queryDeviceVersion() {
        outOfFF();
        short[] requestArray = new short[]{
                PAKG_START_TAG,PACKET_SEQUENCE,REQ_QUERY_VERSION,0
        };
        requestArray=CRCUtil.connectOrderCRC(requestArray);
        return requestArray;
    }

    /**
     * Keeps only the low four bits of the shared sequence and writes them back, so 0x1A becomes
     * 0x0A and 0 to 15 stay unchanged. Masking before every header keeps the sequence out of the
     * upper nibble, which the split-length builders use for length. It never advances the
     * sequence; it only reads and rewrites it.
     */
    private static void outOfFF(){
        PACKET_SEQUENCE = (short) (PACKET_SEQUENCE&0x000F);
    }

    public static short PACKET_INDEX = 0;
    /**
     * 系统升级
     */
    public static short REQ_UPGRADE_KERNEL = (short)0x7F;
    public static final short RESP_UPGRADE_KERNEL = (short) 0xFF;

    /**
     * 文件升级
     */
    public static final short REQ_UPGRADE_FILE = (short)0x7E;
    public static final short RESP_UPGRADE_FILE = (short) 0xFE;



    /**
     * 清除密钥
     */
    public static final short CMD_CLEAR_KEYS = 0x11;
    public static final short RESP_CMD_CLEAR_KEYS = (short) 0x91;

    /**
     *  明文注入明文主密钥
     */
    public static final short MASTER_KEY_DOWN_REQ = 0x12;
    public static final short MASTER_KEY_DOWN_RESP = (short) 0x92;


    /**
     * 设备密钥下载
     */
    public static final short KEY_DOWN_REQ = 0x0E;
    public static final short KEY_DOWN_RESP = (short) 0x8E;


    /**
     * 消费
     */
    public static final short CONSUME_REQ = 0x19;
    public static final short CONSUME_RESP = (short)0x99;


    /**
     * 设备复位
     */
    public static final short RESET_DEVICE_REQ = 0x0C;
    public static final short RESET_DEVICE_RESP = (short)0x8C;

    /**
     * 查询设备状态
     */


    public static final short QUERY_STATE_REQ = 0x0A;
    public static final short QUERY_STATE_RESP = (short) 0x8A;



    /**
     * 读取磁道请求
     */
    public static final short TRACK_DATA_REQ = 0x0B;
    public static final short TRACK_DATA_RESP = (short) 0x8B;

    /**
     * 复位磁卡模块
     */
    public static final short RESET_MAGRCARD_REQ = 0x1A;
    public static final short RESET_MAGRCARD_RESP = (short) 0x9A;


    /**
     * 获取卡号
     */
    public static final short CARD_NO_REQ = 0x06;
    public static final short CARD_NO_RESP = (short)0x86;

    /**
     * 查询塔允金额
     */
    public static final short REQ_QUERY_ORDER_AMOUNT = 0x15;
    public static final short RESP_QUERY_ORDER_AMOUNT = (short)0x95;

    /**
     * 查询塔允流水号
     */
    public static final short QUERY_ORDER_ID_REQ = 0x16;
    public static final short QUERY_ORDER_ID_RESP = (short)0x96;

    /**
     * 查询密钥是否存在
     */
    public static final short REQ_QUERY_KEY = 0x0F;
    public static final short RESP_QUERY_KEY = (short)0x8F;


    /**
     * 获取密钥校验值
     */
    public static final short QUEYR_KVC_REQ = 0x10;
    public static final short QUERY_KVC_RESP = (short)0x90;

    /**
     * 设置Pin长度
     */
    public static final short REQ_SETPIN_LEN = 0x78;
    public static final short RESP_SETPIN_LEN = (short)0xF8;

    /**
     * 获取Pin长度
     */
    public static final short REQ_GETPIN_LEN = 0x79;
    public static final short RESP_GETPIN_LEN = (short)0xF9;

    /**
     * 生成设备序列号
     */
    public static final short REQ_GENERATE_SERIAL = 0x07;
    public static final short RESP_GENERATE_SERIAL = (short)0x87;

    /**
     * 查询激活状态
     */
    public static final short REQ_QUERY_ACTIVE_STATE = 0x7B;
    public static final short RESP_QUERY_ACTIVE_STATE = (short)0xFB;

    /**
     * 请求获取Pin
     */
    public static final short CMD_GET_PINBLOCK = 0x1D;
    public static final short RESP_CMD_GET_PINBLOCK = (short)0x9D;

    /**
     * 获取轨道2
     */
    public static final short CMD_GET_TRACK2 = 0X1E;
    public static final short RESP_CMD_GET_TRACK2 = (short)0x9E;

    /**
     * 清除轨道2
     */
    public static final short CMD_CLEAR_TRACK2 = 0X1F;
    public static final short RESP_CMD_CLEAR_TRACK2 = (short)0x9F;

    /**
     *获取加密Mac
     */
    public static final short CMD_GET_MAC = 0X20;
    public static final short RESP_CMD_GET_MAC = (short)0xA0;

    /**
     *写定制化数据
     */
    public static final short WRITE_DATA = 0x22;
    public static final short RESP_WRITE_DATA = (short)0xA2;

    /**
     *读定制化数据
     */
    public static final short READ_DATA = 0x23;
    public static final short RESP_READ_DATA = (short)0xA3;

    /**
     *从模块写配置信息
     */
    public static final short WRITE_CONFIGS = 0x25;
    public static final short RESP_WRITE_CONFIGS = (short)0xA5;
    /**

     * 从模块读配置信息
     */
    public static final short READ_CONFIGS = 0x26;
    public static final short RESP_READ_CONFIGS = (short)0xA6;

    /**
     * 密文注入技密钥下载
     */
    public static final short ENC_MASTER_KEY = 0x24;
    public static final short RESP_ENC_MASTER_KEY = (short)0xA4;

    // MAC1计算
    public static final short RESET_MAC_MODE1_REQ = 0X2D ;
    public static final short RESET_MAC_MODE1_RESP =(short) 0xAD;
    public static final short CALC_MAC_MODE1_REQ = 0X2E ;
    public static final short CALC_MAC_MODE1_RESP = (short)0xAE;
    //ANSI X9.19计算MAC
    public static final short RESET_MAC_MODE_X919_REQ = 0X2F;
    public static final short RESET_MAC_MODE_X919_RESP =(short) 0xAF;
    public static final short CALC_MAC_MODE_X919_REQ = 0X30;
    public static final short CALC_MAC_MODE_X919_RESP = (short)0xB0;

    /**
     * Key without kvc download request
     */
    public static final short KEYWITHOUTKVC_DOWN_REQ = 0x31;
    public static final short KEYWITHOUTKVC_DOWN_RESP = (short) 0xB1;
    /**
     * Puts the full info length in the length field without the split used by reqUpgradeN38, so
     * the sequence value stays within 0 to 15.
     */
    public static short[] reqUpgradeKernel(short[] info) {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, REQ_UPGRADE_KERNEL, (short) info.length
        };
        // The payload is processed before the header, but the header's result still comes first in
        // the combined array.
        short[] crc = CRCUtil.connectOrderCRC(info);

        short[] result = Utils.connectArray(CRCUtil.connectOrderCRC(head), crc);
        return result;
    }

    /**
     * Carries file data whose length may exceed 255. The low part of the length goes in the length
     * field and the high part goes in the upper nibble of the sequence value. The largest length
     * that fits is 4095, giving high 15, low 255 and a sequence value of 0xF0 plus the sequence.
     */
    public static short[] reqUpgradeN38(short[] data) {
        outOfFF();
        int len = data.length;
        int highLength = len/256;
        int lowLength = len%256;
        // For example, with a length of 600, highLength is 2 and lowLength is 88. highNibble is
        // then 0x20, and with sequence 3 the second header value is 0x23, while the length field
        // holds 88.
        short highNibble=(short)(highLength<<4);
        // The sequence is already masked to 0 to 15, so adding highNibble cannot carry into the
        // length bits as long as highLength stays at 15 or below.
        short sequenceByte=(short)(PACKET_SEQUENCE+highNibble);
        // The header uses sequenceByte, not PACKET_SEQUENCE, so the stored sequence is not changed
        // by the length.
        short[] head = new short[]{
                PAKG_START_TAG, sequenceByte, REQ_UPGRADE_FILE, (short) lowLength
        };
        short[] crc = CRCUtil.connectOrderCRC(data);
        short[] result = Utils.connectArray(CRCUtil.connectOrderCRC(head), crc);
        return result;
    }

    /**
     * Sends the fixed payload 0x01, 0x01, so the length field is always 2. The parts are combined
     * with ToolsUtil.connectArray rather than Utils.connectArray.
     */
    public static short[] clearKeysCmd() {
        outOfFF();
        short[] payload = new short[]{0x01, 0x01};
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, CMD_CLEAR_KEYS, (short) payload.length
        };
        short[] crc = CRCUtil.connectOrderCRC(payload);
        short[] data = ToolsUtil.connectArray(CRCUtil.connectOrderCRC(head), crc);
        return data;
    }

    /**
     * The payload is 0x01 and mkIndex followed by the key values, and the length counts all of
     * them. A 16-value key at index 3 gives the payload 0x01, 0x03 and the key, with a length
     * field of 18.
     */
    public static short[] injectMasterKey(short mkIndex, short[] mk) {
        outOfFF();
        short[] result = Utils.connectArray(
			new short[]{0x01, mkIndex}, mk);

        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, MASTER_KEY_DOWN_REQ, (short) result.length
        };
        // The header and the payload are processed separately before being joined, the same layout
        // as the other payload builders.
        short[] data = Utils.connectArray(CRCUtil.connectOrderCRC(head), CRCUtil.connectOrderCRC(result));
        return data;
    }


    /**
     * Same header-then-payload form as reqUpgradeKernel under KEY_DOWN_REQ. The caller supplies
     * the whole payload, and it is sent unchanged apart from connectOrderCRC.
     */
    public static short[] keyDownloadREQ(short[] info) {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, KEY_DOWN_REQ, (short) info.length
        };
        short[] crc = CRCUtil.connectOrderCRC(info);

        short[] result = Utils.connectArray(CRCUtil.connectOrderCRC(head), crc);
        return result;
    }

    /**
     * Same layout under CONSUME_REQ 0x19; the full info length goes in the length field without a
     * split.
     */
    public static short[] consumeREQ(short[] info) {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, CONSUME_REQ, (short) info.length
        };
        short[] crc = CRCUtil.connectOrderCRC(info);

        short[] result = Utils.connectArray(CRCUtil.connectOrderCRC(head), crc);
        return result;
    }
	
	
    /**
     * Header-only packet with length 0. The builders below with no argument share this form and
     * differ only in the command code.
     */
    public static short[] resetDeviceREQ() {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, RESET_DEVICE_REQ, 0
        };
        short[] data = CRCUtil.connectOrderCRC(head);
        return data;
    }

    /**
     * Header-only request under 0x0A; its response code is 0x8A.
     */
    public static short[] deviceStateREQ() {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, QUERY_STATE_REQ, 0
        };
        short[] data = CRCUtil.connectOrderCRC(head);
        return data;
    }

    /**
     * Header-only request under 0x0B; its response code is 0x8B.
     */
    public static short[] trackDataREQ() {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, TRACK_DATA_REQ, 0
        };
        short[] data = CRCUtil.connectOrderCRC(head);
        return data;
    }

    /**
     * Header-only request under 0x1A; its response code is 0x9A.
     */
    public static short[] resetMageCardREQ() {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, RESET_MAGRCARD_REQ, 0
        };
        short[] data = CRCUtil.connectOrderCRC(head);
        return data;
    }


    /**
     * Header-only request under 0x06. The code 0x06 also appears as CANCEL_STATUS, but this value
     * sits in the command position of the header.
     */
    public static short[] cardNOREQ(){
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, CARD_NO_REQ, 0
        };
        short[] data = CRCUtil.connectOrderCRC(head);
        return data;
    }

    /**
     * Header-only request under 0x15; its response code is 0x95.
     */
    public static short[] queryOrderAmount() {
        outOfFF();
        short[] head1 = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, REQ_QUERY_ORDER_AMOUNT, 0
        };
        short[] data = CRCUtil.connectOrderCRC(head1);
        return data;
    }

    /**
     * Header-only request under 0x16; its response code is 0x96.
     */
    public static short[] queryOrderId() {
        outOfFF();
        short[] head1 = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, QUERY_ORDER_ID_REQ, 0
        };
        short[] data = CRCUtil.connectOrderCRC(head1);
        return data;
    }

    /**
     * The typeIndex values are sent as the payload and their count fills the length field, so a
     * two-value array gives length 2.
     */
    public static short[] queryKeyIsExist(short[] typeIndex) {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, REQ_QUERY_KEY, (short) typeIndex.length
        };
        short[] crc = CRCUtil.connectOrderCRC(typeIndex);
        short[] data = Utils.connectArray(CRCUtil.connectOrderCRC(head), crc);
        return data;
    }

	
    /**
     * Same layout as queryKeyIsExist. Here the processed header is kept in temp before the
     * processed payload is appended.
     */
    public static short[] requestQueryKvc(short[] typeIndex) {
        outOfFF();
        short[] temp = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, QUEYR_KVC_REQ, (short) typeIndex.length
        };
        temp = CRCUtil.connectOrderCRC(temp);
        temp = Utils.connectArray(temp, CRCUtil.connectOrderCRC(typeIndex));
        return temp;
    }

    /**
     * len is an array, so the length field holds how many values it has, not the PIN length: {6}
     * gives a length field of 1 and a payload of 6.
     */
    public static short[] setPinLen(short[] len) {
        outOfFF();
        short[] requestArray = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, REQ_SETPIN_LEN, (short) len.length
        };
        requestArray= CRCUtil.connectOrderCRC(requestArray);
        requestArray = Utils.connectArray(requestArray, CRCUtil.connectOrderCRC(len));
        return requestArray;
    }

    /**
     * Header-only request under 0x79; its response code is 0xF9.
     */
    public static short[] getPinLen() {
        outOfFF();
        short[] requestArray = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, REQ_GETPIN_LEN, 0
        };
        requestArray=CRCUtil.connectOrderCRC(requestArray);
        return requestArray;
    }
	
	
    /**
     * Header-only request under 0x7B; its response code is 0xFB.
     */
    public static short[] queryDeviceActive() {
        outOfFF();
        short[] requestArray = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, REQ_QUERY_ACTIVE_STATE, 0
        };
        requestArray=CRCUtil.connectOrderCRC(requestArray);
        return requestArray;
    }

    /**
     * The serial values go out as the payload with their count in the length field, and the parts
     * are combined with ToolsUtil.connectArray.
     */
    public static short[] requestGenerateSerail(short[] serial) {
        outOfFF();
        short[] temp=new short[]{
                PAKG_START_TAG,PACKET_SEQUENCE,REQ_GENERATE_SERIAL, (short) serial.length
        };
        temp=CRCUtil.connectOrderCRC(temp);
        temp=ToolsUtil.connectArray(temp,CRCUtil.connectOrderCRC(serial));
        return temp;
    }

    /**
     * Header-only request under 0x1D; its response code is 0x9D.
     */
    public static short[] getPin() {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, CMD_GET_PINBLOCK, 0
        };
        short[] data = CRCUtil.connectOrderCRC(head);
        return data;
    }

    /**
     * Header-only request under 0x1E; its response code is 0x9E.
     */
    public static short[] getTrack2() {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, CMD_GET_TRACK2, 0
        };
        short[] data = CRCUtil.connectOrderCRC(head);
        return data;
    }

    /**
     * Header-only request under 0x1F; its response code is 0x9F.
     */
    public static short[] clearTrack2() {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, CMD_CLEAR_TRACK2, 0
        };
        short[] data = CRCUtil.connectOrderCRC(head);
        return data;
    }

    /**
     * The MAC input goes in one packet with its full count in the length field. Unlike
     * calcMacMode1REQ, there is no split, so the count is not reduced modulo 256.
     */
    public static short[] getEncryptedMac(short[] data) {
        outOfFF();
        short[] temp=new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, CMD_GET_MAC, (short) data.length
        };
        temp=CRCUtil.connectOrderCRC(temp);
        temp=ToolsUtil.connectArray(temp,CRCUtil.connectOrderCRC(data));
        return temp;
    }

    /**
     * Uses the split-length header of reqUpgradeN38. 256 values give a length field of 0 and add
     * 0x10 to the sequence value, so sequence 9 becomes 0x19.
     */
    public static short[] writeData(short[] data) {
        outOfFF();
        int len = data.length;
        int highLength = len/256;
        int lowLength = len%256;
        short highNibble=(short)(highLength<<4);
        short sequenceByte=(short)(PACKET_SEQUENCE+highNibble);
        short[] temp=new short[]{
                PAKG_START_TAG, sequenceByte, WRITE_DATA, (short) lowLength
        };
        temp=CRCUtil.connectOrderCRC(temp);
        temp=ToolsUtil.connectArray(temp,CRCUtil.connectOrderCRC(data));
        return temp;
    }

    /**
     * No split here: the length field holds data.length directly, unlike writeData.
     */
    public static short[] readData(short[] data) {
        outOfFF();
        short[] temp=new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, READ_DATA, (short) data.length
        };
        temp=CRCUtil.connectOrderCRC(temp);
        temp=ToolsUtil.connectArray(temp,CRCUtil.connectOrderCRC(data));
        return temp;
    }

    /**
     * Same split as writeData. 1000 values give high 3 and low 232, so sequence 0 becomes 0x30 and
     * the length field holds 232.
     */
    public static short[] writeConfigs(short[] data) {
        outOfFF();
        int len = data.length;
        int highLength = len/256;
        int lowLength = len%256;
        short highNibble=(short)(highLength<<4);
        short sequenceByte=(short)(PACKET_SEQUENCE+highNibble);
        short[] temp=new short[]{
                PAKG_START_TAG, sequenceByte, WRITE_CONFIGS, (short) lowLength
        };
        temp=CRCUtil.connectOrderCRC(temp);
        temp=ToolsUtil.connectArray(temp,CRCUtil.connectOrderCRC(data));
        return temp;
    }

    /**
     * Like readData, the length field holds data.length with no split.
     */
    public static short[] readConfigs(short[] data) {
        outOfFF();
        short[] temp=new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, READ_CONFIGS, (short) data.length
        };
        temp=CRCUtil.connectOrderCRC(temp);
        temp=ToolsUtil.connectArray(temp,CRCUtil.connectOrderCRC(data));
        return temp;
    }


    /**
     * Takes the payload ready-made. This differs from injectMasterKey, which itself prefixes 0x01
     * and the index.
     */
    public static short[] encMasterKeyDownloadREQ(short[] info) {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, ENC_MASTER_KEY, (short) info.length
        };
        short[] crc = CRCUtil.connectOrderCRC(info);

        short[] result = Utils.connectArray(CRCUtil.connectOrderCRC(head), crc);
        return result;
    }

    /**
     * Sends info with an unsplit length. The matching calcMacMode1REQ splits long input across the
     * sequence nibble.
     */
    public static short[] resetMacMode1REQ(short[] info) {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, RESET_MAC_MODE1_REQ, (short) info.length
        };
        short[] crc = CRCUtil.connectOrderCRC(info);

        short[] result = Utils.connectArray(CRCUtil.connectOrderCRC(head), crc);
        return result;
    }

    /**
     * Uses the same split length as reqUpgradeN38. For example, 300 input values give highData 1 and
     * lowData 44, so sequence 5 becomes 0x15.
     */
    public static short[] calcMacMode1REQ(short[] info) {
        outOfFF();
        int len =  info.length;
        short highData = (short) (len / 256 );
        short lowData = (short) (len % 256 );
        short highNibble = (short) (highData<<4);
        // The sequence value is built in a local, so PACKET_SEQUENCE itself keeps only the masked
        // sequence.
        short packetSequence = (short) ( PACKET_SEQUENCE + highNibble );
        short[] head = new short[]{
                PAKG_START_TAG, packetSequence, CALC_MAC_MODE1_REQ, lowData
        };
        // The payload is the full info array; only the header's length value is split.
        short[] crc = CRCUtil.connectOrderCRC(info);

        short[] result = Utils.connectArray(CRCUtil.connectOrderCRC(head), crc);
        return result;
    }

    /**
     * Same unsplit form as resetMacMode1REQ, under the X9.19 reset code 0x2F.
     */
    public static short[] resetMacModeX919REQ(short[] info) {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, RESET_MAC_MODE_X919_REQ, (short) info.length
        };
        short[] crc = CRCUtil.connectOrderCRC(info);

        short[] result = Utils.connectArray(CRCUtil.connectOrderCRC(head), crc);
        return result;
    }

    /**
     * Same split as calcMacMode1REQ under the X9.19 code. 520 values give high 2 and low 8, so
     * sequence 7 becomes 0x27 and the length field holds 8.
     */
    public static short[] calcMacModeX919REQ(short[] info) {
        outOfFF();
        int len =  info.length;
        short highData = (short) (len / 256 );
        short lowData = (short) (len % 256 );
        short highNibble = (short) (highData<<4);
        short packetSequence = (short) ( PACKET_SEQUENCE + highNibble );
        short[] head = new short[]{
                PAKG_START_TAG, packetSequence, CALC_MAC_MODE_X919_REQ, lowData
        };
        short[] crc = CRCUtil.connectOrderCRC(info);

        short[] result = Utils.connectArray(CRCUtil.connectOrderCRC(head), crc);
        return result;
    }

    /**
     * Same header-then-payload form under 0x31, with the full info length in the length field.
     */
    public static short[] keyWithoutKVCDownloadREQ(short[] info) {
        outOfFF();
        short[] head = new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, KEYWITHOUTKVC_DOWN_REQ, (short) info.length
        };
        short[] crc = CRCUtil.connectOrderCRC(info);

        short[] result = Utils.connectArray(CRCUtil.connectOrderCRC(head), crc);
        return result;
    }


    /**
     * 重传时间
     */
    public static long reTransportTime(short[] package_n) {
        // A null packet skips the formula and gets the fixed 500.
        if (package_n != null) {
            // Pads the length by 0x200 (512), multiplies by 10 and 1000, divides by BPS with
            // integer division, then adds 400. 20 values give 532 × 10000 / 4410 = 1206, so 1606.
            // An empty array gives 1560. The sum is computed in int and only widened to long on
            // return.
            return ((package_n.length + 0x200) * 10 * 1000) / BPS+400 ;
        }
        return 500;
    }

}
