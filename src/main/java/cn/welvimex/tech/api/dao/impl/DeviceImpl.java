/*
 * Implements DeviceDao by turning each call into a short[] payload for RequestDevice and parking
 * the caller's callback in a public static field for that event type. In most methods the request
 * is sent first and the listener is stored only if it is non-null; a null listener is logged and
 * the previous one stays in place. A Context-built instance also registers a headset plug
 * receiver, which must later be unregistered on that same instance. MAC calculations pad the hex
 * data to 8-element blocks and split it into SEND_MAX chunks. A worker thread sends the chunks,
 * waits on the listener object between them, and marks the last chunk through a GlobalConstant
 * flag.
 */
package cn.welvimex.tech.api.dao.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.welvimex.tech.api.constant.CRCUtil;
import cn.welvimex.tech.api.constant.DESede;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.ToolsUtil;
import cn.welvimex.tech.api.constant.Utils;
import cn.welvimex.tech.api.controller.HeadsetPlugReceiver;
import cn.welvimex.tech.api.controller.RequestDevice;
import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.EventListener.*;

import java.io.InputStream;

public class DeviceImpl implements DeviceDao {

	/**
	 * Operation result listener
	 */
	public static EventListener.HeadSetStateListener headSetStateListener;
	/**
	 * These fields are public static, so all DeviceImpl instances share one slot per event type,
	 * and each registering call replaces the previous listener of that kind. keyDownListener is
	 * written by both injectKeyListener and injectMasterKey, so the later of those calls owns the
	 * slot.
	 */
	public static EventListener.SnListener snListener;
	public static EventListener.VersionListener versionListener;
	public static EventListener.OperationTimeOutListener operationTimeOutListener;
	public static EventListener.KeyListener keyDownListener;
	public static EventListener.SwiperCardListener swiperCardListener;
	public static EventListener.ResetDeviceListener resetDeviceListener;
	public static EventListener.DeviceStateListener deviceStateListener;
	public static EventListener.MagHeadListener magHeadListener;
	public static EventListener.TrackDataListener trackDataListener;
	public static EventListener.CardNOListener cardNOListener;
	public static EventListener.KeyStateListener keyStateListener;
	public static EventListener.KVCListener kvcListener;
	public static EventListener.OrderIdListener orderIdListener;
	public static EventListener.OrderAmountListener orderAmountListener;
	public static EventListener.UpgradeListener upgradeListener;
	public static EventListener.InstructionListener instructionListener;
	public static EventListener.RegisterCustomerListener checkCustomerListener;
	public static EventListener.LibVersionListener libVersionListener;
	public static EventListener.SetPinLenListener setPinLenListener;
	public static EventListener.GetPinLenListener getPinLenListener;
	public static EventListener.MasterKeyListener masterKeyListener;
	public static EventListener.InjectSNListener injectSNListener;

	public static EventListener.ActiveStateListener activeStateListener;
	public static EventListener.Track2Listener track2Listener;
	public static EventListener.ClearTrack2Listener clearTrack2Listener;
	public static EventListener.MacListener macListener;
	public static EventListener.PINListener pinListener;

	public static EventListener.WriteDataListener writeDataListener;
	public static EventListener.ReadDataListener readDataListener;

	public static EventListener.ClearAllKeysListener clearAllKeysListener;

	public static EventListener.PosWriteConfigs posWriteConfigs;
	public static EventListener.PosReadConfigs posReadConfigs;

	public static EventListener.ResetMacMode1Listener resetMacMode1Listener;
	public static EventListener.ResetMacModeX919 resetMacModeX919Listener;
	public static EventListener.MacMode1CalcListener calcMode1CalcListener;
	public static EventListener.MacModeX919CalcListener calcModeX919CalcListener;
	public static EventListener.KeyWithOutKvcListener keyDownWithOutKvcListener;

	/**
	 * Single instruction transfer length
	 */
	public static int SEND_MAX;

	static {
		// SEND_MAX is the chunk size that calcWithMacMode1 and calcWithMacModeX919 use to split
		// MAC data. For example, 1000 elements with SEND_MAX 480 give two full chunks plus a
		// 40-element tail.
		if (Utils.getMaxCpuFreq() >= 1000) {
			// If the max cpu frequency is at least 1000, set 480.
			SEND_MAX = 480;
		} else {
			// Otherwise set 256
			SEND_MAX = 256;
		}
	}

	/**
	 * Created only by the Context constructor; the no-argument constructor leaves it and context
	 * unset.
	 */
	private HeadsetPlugReceiver headsetPlugReceiver;
	private static final String TAG = "DeviceImpl";
	private Context context;
	/**
	 * Sends the requests to the device
	 */
	private RequestDevice reqDevices;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public DeviceImpl(Context context) {
		this.context = context;
		headsetPlugReceiver = new HeadsetPlugReceiver(context);
		reqDevices = new RequestDevice();
		// Registration happens during construction, so unregisterHeadSetPlugReceiver must be
		// called on this same instance to release the receiver from the context.
		registerHeadsetPlugReceiver();

	}

	/**
	 * Register headset plug broadcast receiver
	 */
	private void registerHeadsetPlugReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

		context.registerReceiver(headsetPlugReceiver, intentFilter);
	}

	/**
	 * unregister HeadSet Plug Broadcast Receiver
	 */
	public void unregisterHeadSetPlugReceiver() {
		context.unregisterReceiver(headsetPlugReceiver);
	}

	/**
	 * Builds only the request sender, with no context and no headset receiver;
	 * registerCustomerCode uses such an instance just to send a version query.
	 */
	public DeviceImpl() {
		reqDevices = new RequestDevice();
	}

	@Override
	public boolean initializeUpgradeFile(String path) {
		return reqDevices.initializeUpgrade(path);
	}

	@Override
	public String getLocalKernelVersion(String path) {
		return reqDevices.getKernelVersion(path);
	}

	@Override
	public boolean initializeUpgradeFile(InputStream is) {
		return reqDevices.initializeUpgrade(is);
	}

	@Override
	public String getLocalKernelVersion() {
		return reqDevices.getKernelVersion();
	}

	@Override
	public boolean isFileSigned(InputStream is) {
		return reqDevices.isSigned(is);
	}

	/**
	 * Typical request shape: the query is sent before the listener is stored, any exception is
	 * printed and swallowed, and a null callback leaves the earlier snListener in place.
	 */
	@Override
	public void getSnListener(SnListener snCallBack) {
		try {
			reqDevices.queryDeviceSn();
			if (snCallBack != null)
				snListener = snCallBack;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getVersionListener(VersionListener versionCallBack) {
		try {
			reqDevices.queryVersion();
			if (versionCallBack != null)
				versionListener = versionCallBack;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void getHeadSetStateListener(HeadSetStateListener headsetInsertCallBack) {
		try {
			if (headsetInsertCallBack != null)
				headSetStateListener = headsetInsertCallBack;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only values from 1 to 255 pass. Anything else throws an IllegalArgumentException that the
	 * catch block below prints, so nothing is sent and no listener is stored.
	 */
	@Override
	public void setOperationTimeoutListener(final int timeOut, OperationTimeOutListener callBack) {
		try {
			short[] timout = { (short) timeOut };
			if (timeOut > 255 || timeOut <= 0) {
				throw new IllegalArgumentException("timeout should  be between 0 and 255");
			} else {
				reqDevices.sendSetTimout(timout);
				if (callBack != null)
					operationTimeOutListener = callBack;
				else
					Log.i(TAG, "your listener should not be null !");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void injectKeyListener(int decryptedType, int decryptedIndex, int keyType, int keyIndex, String keyContent,
			KeyListener injectkeyCB) {
		try {
			// Payload is these four header values followed by keyContent as converted by
			// Utils.convertASCII.
			short[] injectKeyfixInData = { (short) decryptedType, (short) decryptedIndex, (short) keyType,
					(short) keyIndex };
			short[] keyBuf = Utils.convertASCII(keyContent);
			keyBuf = Utils.connectArray(injectKeyfixInData, keyBuf);
			reqDevices.reqInjectKey(keyBuf);
			if (injectkeyCB != null)
				keyDownListener = injectkeyCB;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A null order number, amount or nonce fails in toCharArray; the exception is caught and
	 * printed, so no request is sent.
	 */
	@Override
	public void reqSwipeCardListener(String ordersn, String orderamount, String nonce, int pwdMode, int macMode,
			SwiperCardListener swipeCardCB) {
		try {
			short[] order_sn = Utils.BCD2ASC(ordersn.toCharArray());
			short[] order_amount = Utils.BCD2ASC(orderamount.toCharArray());
			short lenSn = (short) order_sn.length;
			short lenAmount = (short) order_amount.length;
			// Builds [lenSn][sn...][lenAmount][amount...], where each length is the element count
			// that BCD2ASC returned for that field.
			short[] consumerFixInData = Utils.connectArray(Utils.connectArray(new short[] { lenSn }, order_sn),
					Utils.connectArray(new short[] { lenAmount }, order_amount));
			short[] nonceArr = Utils.BCD2ASC(nonce.toCharArray());
			// Appended after the order part, so the full payload is the order block, then pwdMode,
			// macMode, the nonce length and the nonce elements.
			short[] info = { (short) pwdMode, (short) macMode, (short) nonceArr.length };
			info = Utils.connectArray(info, nonceArr);
			info = Utils.connectArray(consumerFixInData, info);
			reqDevices.reqConsume(info);
			if (swipeCardCB != null)
				swiperCardListener = swipeCardCB;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void resetDeviceListener(ResetDeviceListener resetdeviceCB) {
		try {
			reqDevices.resetDevice();
			if (resetdeviceCB != null)
				resetDeviceListener = resetdeviceCB;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void queryDeviceStateListener(DeviceStateListener devicestateCB) {
		try {
			reqDevices.queryDeviceState();
			if (devicestateCB != null)
				deviceStateListener = devicestateCB;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void resetMagHeadListener(MagHeadListener magHeadCB) {
		try {
			reqDevices.resetMagHead();
			if (magHeadCB != null)
				magHeadListener = magHeadCB;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void getTrackDataListener(TrackDataListener trackdataCB) {
		try {
			reqDevices.reqTrackData();
			if (trackdataCB != null)
				trackDataListener = trackdataCB;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getCardNOListener(CardNOListener cardNocb) {
		try {
			reqDevices.getCardNO();
			if (cardNocb != null)
				cardNOListener = cardNocb;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void queryKeyStateListener(int keyType, int keyIndex, KeyStateListener keyStateCB) {
		try {
			short[] info = { (short) keyType, (short) keyIndex };
			reqDevices.queryKeyExist(info);
			if (keyStateCB != null)
				keyStateListener = keyStateCB;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getKeyKVCListener(int keyType, int keyIndex, KVCListener kvcCB) {
		try {
			short[] info = { (short) keyType, (short) keyIndex };
			reqDevices.getKVC(info);
			if (kvcCB != null)
				kvcListener = kvcCB;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void queryOrderIdListener(OrderIdListener orderIdCB) {
		try {
			reqDevices.queryOrderId();
			if (orderIdCB != null)
				orderIdListener = orderIdCB;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void queryOrderAmountListener(OrderAmountListener orderAmountCB) {
		try {
			reqDevices.queryOrderAmount();
			if (orderAmountCB != null)
				orderAmountListener = orderAmountCB;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void requestUpgrade(UpgradeListener upgradeCB) {
		try {
			reqDevices.reqUpgradeKernel();
			if (upgradeCB != null)
				upgradeListener = upgradeCB;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * instr[0] is the command and the remaining elements are its arguments. An empty array fails
	 * on instr[0] and is printed by the catch.
	 */
	@Override
	public void sendInstruction(short[] instr, InstructionListener instrcutionCB) {
		try {
			short[] fixData = null;
			short[] dataWithCrc = null;
			short cmd = 0;
			// A null instr skips packet building, so fixData stays null when it is passed to
			// sendCustomPackte.
			if (instr != null) {
				cmd = instr[0];
				if (instr.length != 1) {
					short[] dataInfo = new short[instr.length - 1];
					for (int i = 0; i < instr.length - 1; ++i) {
						dataInfo[i] = instr[i + 1];
					}
					// Header holds start tag, sequence, command and argument count. For example,
					// instr {0x12, 0x0A, 0x0B} gives header {tag, seq, 0x12, 2} with its CRC,
					// followed by {0x0A, 0x0B} with a separate CRC.
					fixData = new short[] { OrderConstant.PAKG_START_TAG, OrderConstant.PACKET_SEQUENCE,
							cmd, (short) (instr.length - 1) };
					fixData = CRCUtil.connectOrderCRC(fixData);
					dataWithCrc = CRCUtil.connectOrderCRC(dataInfo);
					fixData = Utils.connectArray(fixData, dataWithCrc);
				} else {
					// no arguments: the length field is 0
					fixData = new short[] { OrderConstant.PAKG_START_TAG, OrderConstant.PACKET_SEQUENCE,
							cmd, 0 };
					fixData = CRCUtil.connectOrderCRC(fixData);
				}
			}
			// The listener is stored after sending, and only when non-null.
			reqDevices.sendCustomPackte(fixData);
			if (instrcutionCB != null)
				instructionListener = instrcutionCB;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean isOK = false;

	@Override
	public void registerCustomerCode(final String licence, final RegisterCustomerListener checkCusCB) {

		try {
			// Stored before validation and without a null check, so a null licence still replaces
			// the shared listener.
			checkCustomerListener = checkCusCB;
			if (licence != null) {
				// Queries the version through a separate context-less instance; its
				// getVersionListener call overwrites the shared static versionListener.
				final DeviceDao dao = new DeviceImpl();
				dao.getVersionListener(new VersionListener() {

					@Override
					public void getVersionTimeout(boolean flag) {

					}

					@Override
					public void getVersion(String version) {
						if (version != null) {
							// The customer ID is the part of the version string before the first
							// hyphen. The check passes if that ID equals licence or "0001", and
							// only a pass sets GlobalConstant.checkCustomerPassed.
							String str[] = version.split("-");
							String deviceCustomID = str[0];
							if (deviceCustomID.equals(licence) || deviceCustomID.equals("0001")) {
								GlobalConstant.checkCustomerPassed = true;
								checkCustomerListener.isChecked(true);
							} else {
								checkCustomerListener.isChecked(false);
							}
						}
					}
				});

			} else {
				throw new Exception("customerCode can not be null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike most methods here, the listener is stored before the request is sent, and a null
	 * listener means no request is sent at all.
	 */
	@Override
	public void getLibVersionListener(LibVersionListener libVersionCB) {
		if (libVersionCB != null) {
			libVersionListener = libVersionCB;
			reqDevices.reqLibVersion();
		}
		else
			Log.i(TAG, "your listener should not be null !");
	}

	@Override
	public void setPinLength(String len, SetPinLenListener pinlenCallBack) {
		// Rejects any length string that contains the digit 1, 2 or 3 anywhere. "4" passes, while
		// "10" and "12" are both rejected.
		if (len.contains("1") || len.contains("2") || len.contains("3")) {
			try {
				// Thrown and caught on the spot, so the only effect is a printed stack trace
				// before the return.
				throw new Exception("Failed,you set the PIN length is \"" + len + "\", it " + "is invalidate");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		// There is no surrounding try here, so exceptions from conversion or sending reach the
		// caller.
		short[] factorLen = Utils.BCD2ASC(len.toCharArray());
		reqDevices.setPinLength(factorLen);
		if (pinlenCallBack != null)
			setPinLenListener = pinlenCallBack;
		else
			Log.i(TAG, "your listener should not be null !");
	}

	@Override
	public void getPinLength(GetPinLenListener pinLenCallBack) {
		reqDevices.getPinLength();
		if (pinLenCallBack != null)
			getPinLenListener = pinLenCallBack;
		else
			Log.i(TAG, "your listener should not be null !");
	}

	@Override
	public void injectMasterKey(String data, int keyIndex, boolean isHex, KeyListener cb) {
		try {
			// The KVC is derived by DESede.obtainKvc from the key data and this eight-element zero
			// block, using the same isHex flag.
			byte[] noncKCV = { 0, 0, 0, 0, 0, 0, 0, 0 };
			short[] kvc = DESede.obtainKvc(data, noncKCV, isHex);

			// The convertASCII result is kept only for hex input; non-hex input is replaced by the
			// BCD2ASC conversion.
			short[] keyData = Utils.convertASCII(data);
			if (!isHex) {
				keyData = Utils.BCD2ASC(data.toCharArray());
			}
			// The payload is the key elements followed by the KVC; keyIndex is passed to
			// RequestDevice separately.
			short[] factorData = Utils.connectArray(keyData, kvc);
			reqDevices.reqInjectMasterKey((short) keyIndex, factorData);
			if (cb != null)
				keyDownListener = cb;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like the few methods after it, this has no try block, so failures from RequestDevice reach
	 * the caller.
	 */
	@Override
	public void queryActiveStateListener(ActiveStateListener getActiveStateCB) {
		reqDevices.queryActiveState();
		if (getActiveStateCB != null)
			activeStateListener = getActiveStateCB;
		else
			Log.i(TAG, "your listener should not be null !");
	}

	@Override
	public void getTrack2(Track2Listener track2Callback) {
		reqDevices.reqGetTrack2();
		if (track2Callback != null)
			track2Listener = track2Callback;
		else
			Log.i(TAG, "your listener should not be null !");
	}

	@Override
	public void getPINBlock(PINListener pinListenerCallback) {
		reqDevices.reqGetPinBlock();
		if (pinListenerCallback != null)
			pinListener = pinListenerCallback;
		else
			Log.i(TAG, "your listener should not be null !");
	}

	@Override
	public void clearTrack2(ClearTrack2Listener clearTrack2Callback) {
		reqDevices.reqClearTrack2();
		if (clearTrack2Callback != null)
			clearTrack2Listener = clearTrack2Callback;
		else
			Log.i(TAG, "your listener should not be null !");
	}

	/**
	 * Payload is [macKeyIndex] followed by plainText as converted by Utils.convertASCII.
	 */
	@Override
	public void getMACValue(String plainText, int macKeyIndex, MacListener macListenerCallback) {
		short[] text = Utils.convertASCII(plainText);
		short[] reqData = Utils.connectArray(new short[] { (short) macKeyIndex }, text);

		reqDevices.reqGetMac(reqData);
		if (macListenerCallback != null)
			macListener = macListenerCallback;
		else
			Log.i(TAG, "your listener should not be null !");
	}

	/**
	 * The listener is stored before validation, so the -1 failure reports below go to the newly
	 * supplied listener. If the argument was null, they go to the older one instead.
	 */
	@Override
	public void writeDataToTerminal(int pos, String message, WriteDataListener writeDataCallback) {
		if (writeDataCallback != null)
			writeDataListener = writeDataCallback;
		else
			Log.i(TAG, "your listener should not be null !");
		// Valid start addresses are 0 to 0x12B, which is 300 positions. Out-of-range addresses
		// report -1 and send nothing.
		if (pos < 0 || pos >= 0x12C) {
			try {
				writeDataListener.writeBytes(-1);
				throw new Exception("The address to be writen should be between 0x0000 to 0x012B");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			short[] addrInfo = new short[2];
			// Big-endian address split, for example pos 0x105 becomes {0x01, 0x05}.
			addrInfo[0] = (short) ((pos & 0xFF00) >> 8);
			addrInfo[1] = (short) (pos & 0xff);
			short[] factorData = ToolsUtil.stringToBCD(message);
			System.out.println("address=" + pos + ";message's size=" + factorData.length);
			// The whole message must fit below 0x12C. For example, pos 290 with 12 elements
			// reaches 302, so the write is rejected and the error message says 10 elements are
			// available.
			if (pos + factorData.length > 0x12C) {
				try {
					writeDataListener.writeBytes(-1);
					throw new Exception("You can write " + (0x12C - pos) + " bytes from the start address:0x"
							+ Integer.toString(pos, 16) + " to terminal,Because the max address is 0x012B");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			// The final payload is two address elements followed by the message elements.
			factorData = Utils.connectArray(addrInfo, factorData);
			reqDevices.reqWriteData(factorData);
		}
	}

	@Override
	public void readDataFromTerminal(int pos, int len, ReadDataListener readDataCallback) {
		if (readDataCallback != null)
			readDataListener = readDataCallback;
		else
			Log.i(TAG, "your listener should not be null !");
		// Same 0 to 0x12B address bound as writeDataToTerminal, but pos + len is not checked here.
		if (pos < 0 || pos >= 0x12C) {
			try {
				readDataListener.readData(-1, null);
				throw new Exception("The address to be read should be between 0x0000 to 0x012B");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			short[] addrInfo = new short[2];
			addrInfo[0] = (short) ((pos & 0xff00) >> 8);
			addrInfo[1] = (short) (pos & 0xff);

			short[] messageData = new short[2];
			// Only the low 16 bits of len are sent, high byte first. For example, len 0x105
			// becomes {0x01, 0x05}.
			messageData[0] = (short) ((len & 0xff00) >> 8);
			messageData[1] = (short) (len & 0xff);
			short[] factorData = Utils.connectArray(addrInfo, messageData);
			reqDevices.reqReadData(factorData);
		}

	}

	/**
	 * Payload is [index] followed by content as converted by Utils.convertASCII.
	 */
	@Override
	public void injectEncryptMasterKey(int index, String content, MasterKeyListener masterKeyCallback) {
		short[] data = Utils.convertASCII(content);
		data = Utils.connectArray(new short[] { (short) index }, data);
		reqDevices.reqInjectEncMasterKey(data);
		if (masterKeyCallback != null)
			masterKeyListener = masterKeyCallback;
		else
			Log.i(TAG, "your listener should not be null !");
	}

	@Override
	public void cleanAllKeys(ClearAllKeysListener clearAllKeysCallback) {
		reqDevices.clearAllKeys();
		if (clearAllKeysCallback != null)
			clearAllKeysListener = clearAllKeysCallback;
		else
			Log.i(TAG, "your listener should not be null !");
	}

	/**
	 * Same scheme as writeDataToTerminal, but with 0x7FFF as the limit. Start addresses 0 to
	 * 0x7FFE pass, and pos + configs.length may be at most 0x7FFF.
	 */
	@Override
	public void writeConfigs(int pos, short[] configs, PosWriteConfigs writeConfigsCallback) {
		if (writeConfigsCallback != null)
			posWriteConfigs = writeConfigsCallback;
		else
			Log.i(TAG, "your listener should not be null !");
		if (pos < 0 || pos >= 0x7FFF) {
			try {
				posWriteConfigs.writeConfigs(-1);
				throw new Exception("The address to be writen should be between 0x0000 to 0x7FFF");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			short[] addrInfo = new short[2];
			addrInfo[0] = (short) ((pos & 0xFF00) >> 8);
			addrInfo[1] = (short) (pos & 0xff);
			// This line and the bounds check read configs.length outside any try, so a null
			// configs throws to the caller.
			System.out.println("toAddress=" + pos + ";configs's size=" + configs.length);
			if (pos + configs.length > 0x7FFF) {
				try {
					posWriteConfigs.writeConfigs(-1);
					throw new Exception("You can write " + (0x7FFF - pos) + " bytes from the start address:0x"
							+ Integer.toString(pos, 16) + " to terminal,Because the max address is 0x7FFF");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			configs = Utils.connectArray(addrInfo, configs);
			reqDevices.writeConfigs(configs);
		}
	}

	/**
	 * Payload is address high, address low, length high, length low. The address must be 0 to
	 * 0x7FFE and len is cut to 16 bits.
	 */
	@Override
	public void readConfigs(int pos, int len, PosReadConfigs readConfigsCallback) {
		if (readConfigsCallback != null)
			posReadConfigs = readConfigsCallback;
		else
			Log.i(TAG, "your listener should not be null !");
		if (pos < 0 || pos >= 0x7FFF) {
			try {
				posReadConfigs.readConfigs(-1, null);
				throw new Exception("The address to be read should be between 0x0000 to 0x7FFF");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			short[] addrInfo = new short[2];
			addrInfo[0] = (short) ((pos & 0xff00) >> 8);
			addrInfo[1] = (short) (pos & 0xff);

			short[] messageData = new short[2];
			messageData[0] = (short) ((len & 0xff00) >> 8);
			messageData[1] = (short) (len & 0xff);
			short[] factorData = Utils.connectArray(addrInfo, messageData);
			reqDevices.readConfigs(factorData);
		}
	}

	/**
	 * Sends only the key index; the listener is stored before the request.
	 */
	@Override
	public void resetMacMode1(int macKeyIndex, ResetMacMode1Listener resetMacMode1Callback) {
		if (resetMacMode1Callback != null)
			resetMacMode1Listener = resetMacMode1Callback;
		else
			Log.i(TAG, "your listener should not be null !");
		short[] data = new short[] { (short) macKeyIndex };
		reqDevices.resetMacMode1(data);

	}

	/**
	 * These are instance fields rather than locals so the anonymous worker thread can read them;
	 * they hold the values from the most recent calcWithMacMode1 call. mod is first the block
	 * remainder, then the chunk remainder.
	 */
	int mod = 0;
	int times = 0;
	short[] data = null;

	/**
	 * GlobalConstant.calcMacCompleted is cleared up front and set true when the last chunk is
	 * sent.
	 */
	@Override
	public void calcWithMacMode1(final String hexStrData, final MacMode1CalcListener calcMode1CalcCallback) {
		GlobalConstant.calcMacCompleted = false;
		if (calcMode1CalcCallback != null)
			calcMode1CalcListener = calcMode1CalcCallback;
		else
			Log.i(TAG, "your listener should not be null !");
		// These IllegalArgumentExceptions are not caught here, and they are thrown after the
		// listener has already been stored.
		if (hexStrData == null) {
			throw new IllegalArgumentException("The data needed to calculate MAC is null,hexStrData:" + hexStrData);
		} else if ("".equals(hexStrData)) {
			throw new IllegalArgumentException("The data needed to calculate MAC is empty,hexStrData:" + hexStrData);
		} else if (hexStrData.length() % 2 != 0) {
			throw new IllegalArgumentException(
					"The data needed to calculate MAC is invalid,"
							+ "the length of data should be even!length:" + hexStrData.length());
		} else {
			data = ToolsUtil.hexStr2ByteArr(hexStrData);
			final int dataSize = data.length;
			// Pads with zeros to a multiple of 8 elements. For example, 20 hex characters give 10
			// elements, so mod is 2, 6 zeros are added and 16 elements result.
			mod = dataSize % 8;
			if (mod != 0) {
				int num = 8 - mod;
				short[] temp = new short[num];
				for (int i = 0; i < temp.length; i++) {
					temp[i] = 0;
				}
				short[] result = new short[dataSize + temp.length];
				System.arraycopy(data, 0, result, 0, dataSize);
				System.arraycopy(temp, 0, result, dataSize, temp.length);
				data = result;
			}
			int size = data.length;
			// Splits the padded data into SEND_MAX chunks. For example, 600 elements with SEND_MAX
			// 256 give times 2 and mod 88.
			times = size / SEND_MAX;
			mod = size % SEND_MAX;

			// Data shorter than SEND_MAX is sent once on the caller's thread, with no wait.
			if (times == 0) {
				synchronized (calcMode1CalcListener) {
					reqDevices.calcMacMode1(data);
					GlobalConstant.calcMacCompleted = true;
				}
			} else {
				// Longer data is sent from a new thread, so this method returns before all chunks
				// are sent.
				new Thread() {
					public void run() {
						// This buffer is reused for every full chunk. It is refilled only after
						// the wait for the previous chunk has returned.
						short[] temp = new short[SEND_MAX];
						if (mod == 0) {
							for (int i = 0; i < times; i++) {
								synchronized (calcMode1CalcListener) {
									System.arraycopy(data, i * SEND_MAX, temp, 0, SEND_MAX);
									reqDevices.calcMacMode1(temp);
									// With no tail, the last full chunk carries the completion
									// flag. For example, 512 elements with SEND_MAX 256 send two
									// chunks, and only the second sets the flag to true.
									if (i == times - 1) {
										GlobalConstant.calcMacCompleted = true;
									} else {
										GlobalConstant.calcMacCompleted = false;
									}
									try {
										// wait releases the listener's monitor and blocks the
										// worker until another thread calls notify or notifyAll on
										// the same listener object, so each chunk waits for that
										// signal before the next one is sent.
										calcMode1CalcListener.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						} else {
							// With a tail, every full chunk is sent with the flag false. The loop
							// index is kept so the tail copy starts right after the last full
							// chunk.
							int i = 0;
							for (; i < times; i++) {
								synchronized (calcMode1CalcListener) {
									System.arraycopy(data, i * SEND_MAX, temp, 0, SEND_MAX);
									reqDevices.calcMacMode1(temp);
									GlobalConstant.calcMacCompleted = false;
									try {
										calcMode1CalcListener.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}

							// The tail, for example the 88 leftover elements in the 600-element
							// case, goes out in its own array with the completion flag set to
							// true.
							synchronized (calcMode1CalcListener) {
								temp = new short[mod];
								System.arraycopy(data, i * SEND_MAX, temp, 0, mod);
								reqDevices.calcMacMode1(temp);
								GlobalConstant.calcMacCompleted = true;
								try {
									calcMode1CalcListener.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

					};
				}.start();
			}
		}

	}

	/**
	 * macDataLen is rounded up to a multiple of 8, for example 13 becomes 16. The payload is
	 * [macKeyIndex] followed by the length bytes from getLenBytes.
	 */
	@Override
	public void resetMacModeX919(int macKeyIndex, int macDataLen, ResetMacModeX919 resetMacModeX919Callback) {
		if (resetMacModeX919Callback != null)
			resetMacModeX919Listener = resetMacModeX919Callback;
		else
			Log.i(TAG, "your listener should not be null !");
		if (macDataLen % 8 != 0) {
			macDataLen += (8 - macDataLen % 8);
		}
		short[] index = new short[] { (short) macKeyIndex };
		// A length of 0 makes getLenBytes report FAILED to the listener stored just above and
		// throw an IllegalArgumentException to the caller.
		short[] dataLen = getLenBytes(macDataLen);
		short[] data = new short[index.length + dataLen.length];
		System.arraycopy(index, 0, data, 0, index.length);
		System.arraycopy(dataLen, 0, data, index.length, dataLen.length);
		reqDevices.resetMacModeX919(data);
	}

	/**
	 * Working state for calcWithMacModeX919, kept apart from the mode-1 fields so the two
	 * calculations do not share counters.
	 */
	int modX919 = 0;
	int timesX919 = 0;
	short[] dataX919 = null;

	/**
	 * Follows the same pad, split and wait sequence as calcWithMacMode1. It uses the X919 fields,
	 * the calcMacX919Completed flag and calcModeX919CalcListener as its monitor.
	 */
	@Override
	public void calcWithMacModeX919(final String hexStrData, final MacModeX919CalcListener macModeX919CalcCallback) {
		GlobalConstant.calcMacX919Completed = false;
		if (macModeX919CalcCallback != null)
			calcModeX919CalcListener = macModeX919CalcCallback;
		else
			Log.i(TAG, "your listener should not be null !");
		if (hexStrData == null) {
			throw new IllegalArgumentException("The data needed to calculate MAC is null,hexStrData:" + hexStrData);
		} else if ("".equals(hexStrData)) {
			throw new IllegalArgumentException("The data needed to calculate MAC is empty,hexStrData:" + hexStrData);
		} else if (hexStrData.length() % 2 != 0) {
			throw new IllegalArgumentException(
					"The data needed to calculate MAC is invalid,"
							+ "the length of data should be even!length:" + hexStrData.length());
		} else {
			dataX919 = ToolsUtil.hexStr2ByteArr(hexStrData);
			final int dataSize = dataX919.length;
			modX919 = dataSize % 8;
			if (modX919 != 0) {
				int num = 8 - modX919;
				short[] temp = new short[num];
				for (int i = 0; i < temp.length; i++) {
					temp[i] = 0;
				}
				short[] result = new short[dataSize + temp.length];
				System.arraycopy(dataX919, 0, result, 0, dataSize);
				System.arraycopy(temp, 0, result, dataSize, temp.length);
				dataX919 = result;
			}
			int size = dataX919.length;
			timesX919 = size / SEND_MAX;
			modX919 = size % SEND_MAX;

			// A single padded block shorter than SEND_MAX, for example 16 elements, is sent
			// directly on the caller's thread.
			if (timesX919 == 0) {
				synchronized (calcModeX919CalcListener) {
					reqDevices.calcMacModeX919(dataX919);
					GlobalConstant.calcMacX919Completed = true;
				}
			} else {
				// Each full chunk waits for a notify on calcModeX919CalcListener. Only the final
				// chunk, either the last full one or the tail, sets calcMacX919Completed to true.
				new Thread() {
					public void run() {
						short[] temp = new short[SEND_MAX];
						if (modX919 == 0) {
							for (int i = 0; i < timesX919; i++) {
								synchronized (calcModeX919CalcListener) {
									System.arraycopy(dataX919, i * SEND_MAX, temp, 0, SEND_MAX);
									reqDevices.calcMacModeX919(temp);
									if (i == timesX919 - 1) {
										GlobalConstant.calcMacX919Completed = true;
									} else {
										GlobalConstant.calcMacX919Completed = false;
									}
									try {
										calcModeX919CalcListener.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						} else {
							int i = 0;
							for (; i < timesX919; i++) {
								synchronized (calcModeX919CalcListener) {
									System.arraycopy(dataX919, i * SEND_MAX, temp, 0, SEND_MAX);
									reqDevices.calcMacModeX919(temp);
									GlobalConstant.calcMacX919Completed = false;
									try {
										calcModeX919CalcListener.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}

							synchronized (calcModeX919CalcListener) {
								temp = new short[modX919];
								System.arraycopy(dataX919, i * SEND_MAX, temp, 0, modX919);
								reqDevices.calcMacModeX919(temp);
								GlobalConstant.calcMacX919Completed = true;
								try {
									calcModeX919CalcListener.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					};
				}.start();
			}
		}

	}

	/**
	 * Convert length to a big-endian array of bytes held as shorts, such as
	 * len=16 returns {0x10}, len=256 returns {0x01,0x00}
	 * 
	 * @param len
	 *            data length
	 * @return the length bytes
	 */
	private short[] getLenBytes(int len) {
		// Stays null only if parsing fails, and that failure is printed rather than rethrown.
		short[] realLenByte = null;
		if (len > 0) {
			try {
				String dataLenResult = Integer.toHexString(len);
				int tempLen = dataLenResult.length();
				// Left-pads an odd hex string to whole bytes. For example, 300 becomes "12c", then
				// "012c", which yields {0x01, 0x2C}.
				if (tempLen % 2 != 0) {
					dataLenResult = "0" + dataLenResult;
				}
				int realLen = dataLenResult.length() / 2;
				realLenByte = new short[realLen];
				for (int i = 0; i < dataLenResult.length(); i += 2) {
					String dataMode = dataLenResult.substring(i, i + 2);
					realLenByte[i / 2] = Short.valueOf(dataMode, 16);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			// Non-positive lengths report FAILED through the shared resetMacModeX919Listener
			// before throwing. resetMacModeX919, the only caller, stores that listener first when
			// it is non-null.
			resetMacModeX919Listener.resetMacModeX919Status(ResetMacModeX919.FAILED);
			throw new IllegalArgumentException("Illegat argument exception, data length:" + len);
		}
		return realLenByte;
	}

	/**
	 * Builds the same header-plus-key payload as injectKeyListener. It uses a separate request and
	 * its own listener slot, so it does not replace keyDownListener.
	 */
	@Override
	public void injectKeyWhoutKVCListener(int decryptedType, int decryptedIndex, int keyType, int keyIndex,
			String keyContent, KeyWithOutKvcListener injectkeyWithOutKvcCB) {
		try {
			short[] injectKeyfixInData = { (short) decryptedType, (short) decryptedIndex, (short) keyType,
					(short) keyIndex };
			short[] keyBuf = Utils.convertASCII(keyContent);
			keyBuf = Utils.connectArray(injectKeyfixInData, keyBuf);
			reqDevices.reqInjectKeyWithoutkvc(keyBuf);
			if (injectkeyWithOutKvcCB != null)
				keyDownWithOutKvcListener = injectkeyWithOutKvcCB;
			else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
