/*
 * Callback contracts for the asynchronous device calls: each device method takes one of these
 * listeners and reports back through it instead of returning a value. Most interfaces pair one
 * result method with isTimeout, so a caller has to handle both outcomes. The class-level codes
 * form a shared result scale, while some nested interfaces declare constants with the same names
 * but other values, and inside those interfaces the nested ones take precedence.
 */
package cn.welvimex.tech.api.dao;

public class EventListener {

	/**
	 * Zero marks success and each failure kind has its own negative value.
	 */
	public static final int SUCCESS = 0;
	public static final int FAIL = -1;
	public static final int LOCKED = -2;
	public static final int ERROR = -3;
	public static final int KEY_LOST = -4;

	public interface InjectSNListener {

		public void isTimeout(boolean timeout);
		
		public void injectResult(boolean flag);
	}

	public interface SnListener {
		public void getSN(String sn);
		
		public void getSnTimeout(boolean timeout);
	}

	public interface LibVersionListener {
		public void getLibVersion(String version);
		
		public void isTimeout(boolean timeout);
	}

	/**
	 * Declares only a pass/fail flag and no timeout callback.
	 */
	public interface RegisterCustomerListener {
		public void isChecked(boolean isCheckOk);
	}

	public interface VersionListener {
		public void getVersion(String version);
		
		public void getVersionTimeout(boolean timeout);
	}

	public interface OperationTimeOutListener {
		public void setOperationTimeout(boolean isOk);
		
		public void isTimeout(boolean timeout);
	}

	public interface KeyListener {
		public void isTimeout(boolean timeout);
		
		/**
		 * The result is an int rather than a boolean, so it can report more than two outcomes.
		 */
		public void injectKeyResult(int flag);
	}
	
	public interface KeyWithOutKvcListener {
		public void isTimeout(boolean timeout);
		
		public void injectKeyWithOutKvcResult(int flag);
	}

	public interface ResetMacMode1Listener {
		/**
		 * SUCCESS is 1 here, while the class-level SUCCESS is 0, so compare resetMacMode1Status
		 * against this interface's constants.
		 */
		public final static int SUCCESS = 1;
		public final static int FAILED = -1;
		public final static int MAC_KEY_INDEX_ERROR = -2; // 输入的密钥Index错误

		/**
		 * 
		 * @param state
		 */
		public void resetMacMode1Status(int state);
		
		public void isTimeout(boolean timeout);
	}

	/**
	 * checkValue
	 */
	public interface MacMode1CalcListener {
		/**
		 * 完整密文&完整密文
		 * 
		 * @param string
		 */
		public void calcMacMode1Result(String string);
		
		public void isTimeout(boolean timeout);
	}

	public interface ResetMacModeX919 {
		/**
		 * Same 1/-1/-2 scale as ResetMacMode1Listener, separate from the class-level codes.
		 */
		public final static int SUCCESS = 1;
		public final static int FAILED = -1;
		public final static int MAC_KEY_INDEX_ERROR = -2; // 输入的密钥Index错误

		/**
		 * 
		 * @param state
		 */
		public void resetMacModeX919Status(int state);
		
		public void isTimeout(boolean timeout);
	}

	/**
	 * checkValue
	 */
	public interface MacModeX919CalcListener {
		/**
		 * 完整密文&完整密文
		 * 
		 * @param string
		 */
		public void calcMacModeX919Result(String string);
		
		public void isTimeout(boolean timeout);
	}

	public interface OrderIdListener {
		/**
		 * @param orderId
		 */
		public void getOrderId(String orderId);

		public void isTimeout(boolean timeout);

	}

	public interface OrderAmountListener {
		/**
		 * 
		 * @param orderAmount
		 *            订单金额
		 */
		public void getOrderAmount(double orderAmount);
		
		public void isTimeout(boolean timeout);
	}

	/**
	 * 二磁道信息、二磁道PAN和二磁道有效期
	 */
	public interface Track2Listener {
		public void getTrack2(String track2);
		
		public void isTimeout(boolean timeout);
	}

	public interface MagHeadListener {
		public void resetMagHeadResult(boolean returnValue);
		
		public void isTimeout(boolean timeout);
	}

	public interface CardNOListener {
		public void getCardNO(String cardNO);
		
		public void isTimeout(boolean timeout);
	}

	public interface TrackDataListener {
		public void getTrackData(String trackData);
		
		public void isTimeout(boolean timeout);
	}

	public interface DeviceStateListener {
		/**
		 * Consecutive state values 0 to 9 for getDeviceState, covering the swipe cycle, power,
		 * idle and order display.
		 */
		public static final int TRACK_DATA_STATE = 0;
		public static final int WAIT_SWIPE_STATE = 1;
		public static final int SWIPE_SUCCESS_STATE = 2;
		public static final int SWIPE_FAIL_STATE = 3;
		public static final int USER_CANCEL_STATE = 4;
		public static final int LOW_POWER_STATE = 5;
		public static final int DEVICE_IDLE_STATE = 6;
		public static final int FK_MISS = 7;
		public static final int ORDER_SHOW_SUCCESS = 8;
		public static final int ORDER_SHOW_FAIL = 9;

		public void getDeviceState(int state);
		
		public void isTimeout(boolean timeout);
	}

	public interface ResetDeviceListener {
		public void resetDevice(boolean returnValue);
		
		public void isTimeout(boolean timeout);
	}

	public interface HeadSetStateListener {
		/**
		 * There is no isTimeout method here, so the timeout case is a state value,
		 * DEVICE_CHECKED_TIMEOUT, the only negative one.
		 */
		public final static int DEVICE_IN = 0;
		public final static int DEVICE_OUT = 1;
		public final static int DEVICE_CHECKED = 2;
		public final static int DEVICE_CHECKED_TIMEOUT = -1;

		public void getHeadSetState(int state);
	}

	public interface SwiperCardListener {
		/**
		 * Zero accepts the swipe request; each negative value names why it was refused or failed.
		 */
		public final static int REQ_SWIPE_SUCCESS = 0;
		public final static int REQ_SWIPE_FAIL = -1;
		public final static int DEVICE_NOT_ACTIVE = -2;
		public final static int ORDER_OVER_RANGE = -3;
		public final static int SHOW_ORDER_FAIL = -4;
		public final static int SWIPE_REQ_EXCEPTION = -5;

		public void swipeCard(int result);
		
		public void isTimeout(boolean timeout);
	}

	public interface KVCListener {
		/**
		 * @param returnValue
		 */
		public void getKVC(String returnValue);
		
		public void isTimeout(boolean timeout);
	}

	public interface KeyStateListener {
		/**
		 * Type and index come back with the flag, so one listener can tell apart answers to
		 * several queries.
		 */
		public void isKeyExist(int type, int index, boolean isOK);
		
		public void isTimeout(boolean timeout);
	}

	public interface InstructionListener {
		/**
		 * @param returnValue
		 */
		public void receivePacket(short[] returnValue);
		public void isTimeout(boolean timeout);
	}

	public interface UpgradeListener {
		/**
		 * Status codes for upgradeException, kept apart from upgradeResult's boolean;
		 * upgradePercent reports progress in between.
		 */
		public static final int UPGRADE_FAILURE = -1;
		public static final int FILE_OVER_RANGE = -2;
		public static final int FILE_ERROR = -3;
		public static final int FILE_NOT_FOUND = -4;

		public void upgradeResult(boolean result);

		public void upgradePercent(int percent);

		public void isTimeout(boolean timeout);

		public void upgradeException(int statusCode);
	}

	public interface ActiveStateListener {
		public void queryResult(boolean result);
		
		public void isTimeout(boolean timeout);
	}

	public interface PINListener {
		public void getPin(String pin);
		
		public void isTimeout(boolean timeout);
	}

	public interface ClearTrack2Listener {
		public void isCleared(boolean isCleared);
		
		public void isTimeout(boolean timeout);
	}

	public interface MacListener {
		public void getMacValue(String macValue);
		
		public void isTimeout(boolean timeout);
	}

	public interface WriteDataListener {
		public void writeBytes(int write);
		
		public void isTimeout(boolean timeout);
	}

	public interface ReadDataListener {
		public void readData(int len, String readData);
		
		public void isTimeout(boolean timeout);
	}

	public interface SetPinLenListener {
		/**
		 * @param setPin
		 */
		public void setPinLenResult(boolean setPin);
		
		public void isTimeout(boolean timeout);
	}

	public interface GetPinLenListener {
		/**
		 * @param getPinLen pin len
		 */
		public void getPinLen(String getPinLen);
		
		public void isTimeout(boolean timeout);
	}

	public interface MasterKeyListener {
		/**
		 * Values for injectMkResult's result; as in the MAC reset listeners SUCCESS is 1 here, and
		 * kvcIsOk arrives as a separate flag.
		 */
		public final static int SUCCESS = 1;
		public final static int FAILED = -1;
		public final static int ERROR = -2;
		public final static int NO_SN = -3;

		/**
		 * @param result
		 *            SUCCESS, FAILED, ERROR 或 NO_SN
		 */

		public void injectMkResult(int result, boolean kvcIsOk);
		
		public void isTimeout(boolean timeout);
	}

	public interface ClearAllKeysListener {
		public void isCleared(boolean isCleared);
		
		public void isTimeout(boolean timeout);
	}

	public interface PosWriteConfigs {
		public void writeConfigs(int result);
		
		public void isTimeout(boolean timeout);
	}

	public interface PosReadConfigs {
		/**
		 * Data comes back as a short array with its length given separately, matching
		 * writeConfigs, which sends short data.
		 */
		public void readConfigs(int len, short[] pTLVData);
		
		public void isTimeout(boolean timeout);
	}
}
