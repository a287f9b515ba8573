/*
 * Validates device response frames passed in as short arrays and routes each one by its order-type
 * code to a handler, which unpacks the payload and reports the outcome through a static listener
 * on DeviceImpl. handleMsg checks the payload CRC and matches the frame's sequence nibble and
 * order type against GlobalConstant.currentPacketSeq and expectedInstruction, then dispatches the
 * frame and flags the response as received. Device replies drive the firmware upgrade:
 * readFileData loads the image into the shared static packetContent, and each successful kernel or
 * data-range reply makes sendDataRange queue the next DATA_RANGE_SIZE chunk and report progress.
 * The class also sends raw instructions, starts and stops the shared decoder, checks an upgrade
 * stream for a signature tag and reads version text from its tail.
 */
package cn.welvimex.tech.api.controller;

import android.os.Handler;
import android.util.Log;

import cn.welvimex.tech.api.constant.CRCUtil;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.ToolsUtil;
import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.EventListener.*;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;
import cn.welvimex.tech.api.pcm.AudioDataDecode;
import cn.welvimex.tech.api.pcm.AudioDataSend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CardInfoController {

	private static final String TAG = "CardInfoController";

	/**
	 * Sender for outgoing packets; each instance gets its own, created by both constructors.
	 */
	private AudioDataSend audioDataSend;
	/**
	 * Shared by all instances and assigned only by the Handler constructor. The no-argument
	 * constructor leaves it unchanged, so the recording methods need at least one instance built
	 * with a Handler first.
	 */
	private static  AudioDataDecode audioDataDecode;

	/**
	 * Gates the optional log and console lines in the response handlers; nothing in the class sets
	 * it, so it stays false.
	 */
	private boolean loggerOn = false;
	/**
	 * Firmware image as unsigned byte values 0..255, followed by eight random character codes.
	 * readFileData fills it, and the upgrade chunking and length methods read it. Because the
	 * field is static, each new load replaces it for every instance.
	 */
	public static List<Short> packetContent;
	/**
	 * Number of image values per upgrade chunk, fixed once at class load by the CPU frequency
	 * check below.
	 */
	public static int DATA_RANGE_SIZE;
	/**
	 * Last upgrade progress, 0 to 100. updateProgress writes it, and sendDataRange forces it to
	 * 100 on reaching the final chunk.
	 */
	int percent;
	static{
		// Chooses the 256-value chunk when ToolsUtil.getMaxCpuFreq reports 1000 or more, and 128
		// otherwise; a smaller chunk means more device round trips for the same image.
		if (ToolsUtil.getMaxCpuFreq()>=1000) {
			DATA_RANGE_SIZE=256;
		}else{
			DATA_RANGE_SIZE=128;
		}
	}
	/**
	 * Assigns the decoder returned for this handler to the static field, so it becomes the decoder
	 * every instance's recording methods use.
	 */
	public CardInfoController(Handler handler){
		audioDataSend=new AudioDataSend();
		audioDataDecode = AudioDataDecode.getAudioDataDecode(handler);
	}
	
	/**
	 * constructor
	 */
	public CardInfoController(){
		// Builds only the sender; the recording methods then depend on a decoder set earlier by
		// the Handler constructor.
		audioDataSend=new AudioDataSend();
	}
	
	/**
	 * send order
	 * 
	 * @param instruction
	 */
	public void sendInstruction(final short[] instruction){
		audioDataSend.sendPacketData(instruction);
	}
	
	/**
	 * start to receive order
	 */
	public void startRecording(){
		audioDataDecode.startDecode();
	}
	
	/**
	 * get the status if it is receiving the order
	 * 
	 * @return 
	 */
	public boolean getRecordState(){
		return audioDataDecode.getRecordState();
	}
	
	/**
	 * stop receiving order 
	 */
	public void stopRecording(){
		audioDataDecode.stopDecode();
	}


	/**
	 * analyze the order
	 * 
	 * @param responseData
	 */
	public void handleMsg(short[] responseData){
		// Frame layout used here: index 1 holds the sequence number in its low nibble and the high
		// bits of the data size in its high nibble, index 2 holds the order type, and index 3
		// holds the low bits of the size. Data starts at index 6, and the last two values are the
		// CRC. Any exception, such as one from a short array or a parse error inside a handler, is
		// caught and printed, and the response is then not marked successful.
		try {
			int headSeq=responseData[1];
			// Keeps the low four bits as the sequence number; for responseData[1] = 0x23 that is
			// 3.
			headSeq=headSeq &0x0000000F;
			// The high nibble shifted left by 4 becomes bits 8 to 11 of the size. For example,
			// 0x23 gives 0x20 << 4 = 0x200 (512), and with responseData[3] = 0x10, dataSize
			// becomes 528.
			int dataSize = responseData[1] &0x000000F0;
			dataSize = dataSize << 4;
			dataSize+=responseData[3];
			// The CRC is checked only when the frame announces a data body; a size of zero skips
			// straight to the sequence check.
			if (dataSize>=1) {
				// Copies everything between the six-value header and the two CRC values, which is
				// length - 8 values; a 12-value frame yields indices 6 to 9, with the CRC at 10
				// and 11.
				short[] datas=new short[responseData.length-8];
				for (int i = 6; i < responseData.length-2; i++) {
					datas[i-6]=responseData[i];
				}
				short dataCrc0=responseData[responseData.length-2];
				short dataCrc1=responseData[responseData.length-1];
				short[] dataCRC = CRCUtil.getCRC16(datas);
				// A mismatch on either CRC value drops the frame, so it is neither dispatched nor
				// marked as a success.
				if (dataCrc0!=dataCRC[0]||dataCrc1!=dataCRC[1]) {
					Log.e(TAG,"Data CRC check error");
					return;
				}

			}
			if(loggerOn)Log.i(TAG,  "RX："+" currentPacketSeq---->"+GlobalConstant.currentPacketSeq+"  RX："+" sequence---->"+headSeq);
			short orderType=responseData[2];
			// A reply is acted on only when both its sequence and its order type match the last
			// request; stale or unrelated frames fall through silently.
			if (headSeq==GlobalConstant.currentPacketSeq&&orderType==GlobalConstant.expectedInstruction){//返回序号为当前序号且返回命令与设置命令一致
				// Dispatch runs before the success flags are set, so an exception inside a handler
				// leaves responseSuccess and startFlag unchanged.
				dealWithBusiness(responseData,dataSize);
				GlobalConstant.responseSuccess=true;
				AudioDataDecode.startFlag = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Routes by the order type at index 2. The status at index 6 goes to most handlers and is -1
	 * when the frame has six values or fewer; respUpgradeDataRange treats that -1 as completion.
	 * Handler payloads usually start at index 7 and end at index dataSize + 5, because dataSize
	 * also counts the status value.
	 */
	private void dealWithBusiness(short[] responseData,int dataSize){
		short orderType=responseData[2];
		short status=-1;
		if (responseData.length>6) {
			status=responseData[6];
		}
		
		switch (orderType) {
		case OrderConstant.RESP_CONNECT:
			respConnect(responseData, status, dataSize);
			break;
		case OrderConstant.RESP_LIB_VERSION:
			getLibversion(status,responseData,dataSize);
			break;
		case OrderConstant.CARD_NO_RESP:
			respCardNo(responseData,status,dataSize);
			break;
		case OrderConstant.RESP_GENERATE_SERIAL:
			respInjectSn(status);
			break;
		case OrderConstant.RESP_DEVICE_SERIAL:
			respDeviceSerial(responseData,status,dataSize);
			break;
		case OrderConstant.QUERY_STATE_RESP:
			queryCurrentStatus(responseData, status);
			break;
		case OrderConstant.TRACK_DATA_RESP:
			respTransactionData(responseData,status,dataSize);
			break;
		case OrderConstant.RESET_DEVICE_RESP:
			respResetDevice(status);
			break;
		case OrderConstant.KEY_DOWN_RESP:
			respKeyDown(status);
			break;
		case OrderConstant.RESP_QUERY_KEY:
			respQueryKeyIsExist(responseData);
			break;
		case OrderConstant.QUERY_KVC_RESP:
			respKVC(responseData,status,dataSize);
			break;
		case OrderConstant.RESP_CMD_CLEAR_KEYS:
			respReqInjectFK(status);
			break;
		// Master key replies share respKeyDown with ordinary key replies, so both report through
		// keyDownListener.
		case OrderConstant.MASTER_KEY_DOWN_RESP:
			respKeyDown(status);
			break;
		case OrderConstant.RESP_QUERY_VERSION:
			fetchVersion(responseData,status,dataSize);
			break;
		case OrderConstant.RESP_QUERY_ORDER_AMOUNT:
			fetchOrderAmount(responseData,status,dataSize);
			break;
		case OrderConstant.QUERY_ORDER_ID_RESP:
			fetchOrderId(responseData,status,dataSize);
			break;
		case OrderConstant.RESP_SET_TIMEOUT:
			respSetTimeout(status);
			break;
		case OrderConstant.CONSUME_RESP:
			respSwipeCard(responseData);
			break;
		case OrderConstant.RESET_MAGRCARD_RESP:
			resetMagcardReader(status);
			break;
		case OrderConstant.RESP_CMD_GET_PINBLOCK:
			respPinBlock(responseData,status,dataSize);
			break;
		case OrderConstant.RESP_CMD_GET_TRACK2:
			respGetTrack2(responseData, status, dataSize);
			break;
		case OrderConstant.RESP_CMD_CLEAR_TRACK2:
			respClearTrack2(status);
			break;
		case OrderConstant.RESP_CMD_GET_MAC:
			respGetMac(responseData,status,dataSize);
			break;
		case OrderConstant.RESP_WRITE_DATA:
			respWriteData(responseData, status);
			break;
		case OrderConstant.RESP_READ_DATA:
			respReadData(responseData, status, dataSize);
			break;
		case OrderConstant.RESP_ENC_MASTER_KEY:
			respInjectEncMasterKey(status);
			break;
		case OrderConstant.RESP_WRITE_CONFIGS:
			respWriteConfigs(responseData, status, dataSize);
			break;
		case OrderConstant.RESP_READ_CONFIGS:
			respReadConfigs(responseData, status, dataSize);
			break;
		case OrderConstant.RESET_MAC_MODE1_RESP:
			respResetMacMode1(responseData,status,dataSize);
			break;
		case OrderConstant.CALC_MAC_MODE1_RESP:
			respCalcMacWithMode1(responseData,status,dataSize);
			break;
		case OrderConstant.RESET_MAC_MODE_X919_RESP:
			respResetMacModeX919(responseData,status,dataSize);
			break;
		case OrderConstant.CALC_MAC_MODE_X919_RESP:
			respCalcMacWithModeX919(responseData,status,dataSize);
			break;
		case OrderConstant.KEYWITHOUTKVC_DOWN_RESP:
			respKeyWithoutKvcDown(status);
			break;
		case OrderConstant.RESP_SETPIN_LEN:
			respSetPinLen(status);
			break;
		case OrderConstant.RESP_GETPIN_LEN:
			respGetPinLen(responseData, status, dataSize);
			break;
		case OrderConstant.RESP_QUERY_ACTIVE_STATE:
			respQueryDeviceActivite(responseData, status);
			break;
		case OrderConstant.RESP_UPGRADE_FILE:
			respUpgradeDataRange(status);
			break;
		case OrderConstant.RESP_UPGRADE_KERNEL:
			respUpgradeKernel(status);
			break;
		default:
			// Unknown order types pass the raw body to the generic instruction listener: dataSize
			// values starting at the status position, so dataSize 3 covers indices 6, 7 and 8.
			short[]  dataField=new short[dataSize];
			for (int i = 6; i < dataSize+6; i++) {
				dataField[i-6]=responseData[i];
			}
			DeviceImpl.instructionListener.receivePacket(dataField);
			DeviceImpl.instructionListener.isTimeout(false);
			break;
		}
	}
	
	
	/**
	 * resp calc mac with mode1
	 * 
	 * @param responseData
	 * @param status
	 * @param dataSize
	 */
	private void respCalcMacWithMode1(short[] responseData, short status, int dataSize) {
		// Holds the listener's monitor so that notify can wake a thread waiting on that object.
		// The woken thread must reacquire the monitor, so it resumes only after this whole block,
		// result callback included, has finished. On success the payload from index 7 is
		// hex-encoded and delivered only while GlobalConstant.calcMacCompleted is true; every
		// other status delivers null.
		synchronized(DeviceImpl.calcMode1CalcListener){
			DeviceImpl.calcMode1CalcListener.notify();
			DeviceImpl.calcMode1CalcListener.isTimeout(false);
			switch (status) {
			case OrderConstant.SUCCESS_STATUS:
				StringBuffer mac  = new StringBuffer();
				for (int i = 7 ; i < dataSize+6;i++){
					short data = responseData[i]; 
					String value = Integer.toHexString(responseData[i]);
					// Pads single-digit values so each value takes two hex digits: 0x0A gives "a",
					// which becomes "0a", and the final upper-casing turns it into "0A".
					if (data<=0x0F) {
						value = "0"+value;
					}
					mac.append(value);
				}
				if(loggerOn)System.out.println("Calculate witn MAC_MODE1 result:"+mac.toString().toUpperCase()); 
				if (GlobalConstant.calcMacCompleted) {
					DeviceImpl.calcMode1CalcListener.calcMacMode1Result(mac.toString().toUpperCase());
				}
				break;
			case OrderConstant.FAIL_STATUS:
				if(loggerOn)System.out.println("Calculate witn MAC_MODE1 result failed"); 
				DeviceImpl.calcMode1CalcListener.calcMacMode1Result(null);
				break;
			case OrderConstant.ERROR_STATUS:
				if(loggerOn)System.out.println("Calculate witn MAC_MODE1 result error"); 
				DeviceImpl.calcMode1CalcListener.calcMacMode1Result(null);
				break;
			default:
				if(loggerOn)System.out.println("Calculate witn MAC_MODE1 result failed"); 
				DeviceImpl.calcMode1CalcListener.calcMacMode1Result(null);
				break;
			}
		}
		
	}
	
	/**
	 * resp calc mac with modex919
	 * 
	 * @param responseData
	 * @param status
	 * @param dataSize
	 */
	private void respCalcMacWithModeX919(short[] responseData, short status, int dataSize) {
		// Uses the same locking, notify and hex encoding as the mode-1 handler, but is gated by
		// GlobalConstant.calcMacX919Completed and reports through the X919 listener.
		synchronized(DeviceImpl.calcModeX919CalcListener){
			DeviceImpl.calcModeX919CalcListener.notify();
			DeviceImpl.calcModeX919CalcListener.isTimeout(false);
			switch (status) {
			case OrderConstant.SUCCESS_STATUS:
				StringBuffer mac  = new StringBuffer();
				for (int i = 7 ; i < dataSize+6; i++){
					short data = responseData[i]; 
					String value = Integer.toHexString(responseData[i]);
					if (data<=0x0F) {
						value = "0"+value;
					}
					mac.append(value);
				}
				if(loggerOn)System.out.println("Calculate witn MAC_MODE1 result:"+mac.toString().toUpperCase()); 
				if (GlobalConstant.calcMacX919Completed) {
					DeviceImpl.calcModeX919CalcListener.calcMacModeX919Result(mac.toString().toUpperCase());
				}
				break;
			case OrderConstant.FAIL_STATUS:
				if(loggerOn)System.out.println("Calculate witn MAC_MODE1 result failed"); 
				DeviceImpl.calcModeX919CalcListener.calcMacModeX919Result(null);
				break;
			case OrderConstant.ERROR_STATUS:
				if(loggerOn)System.out.println("Calculate witn MAC_MODE1 result error"); 
				DeviceImpl.calcModeX919CalcListener.calcMacModeX919Result(null);
				break;
			default:
				if(loggerOn)System.out.println("Calculate witn MAC_MODE1 result failed"); 
				DeviceImpl.calcModeX919CalcListener.calcMacModeX919Result(null);
				break;
			}
		}
		
	}

	
	/**
	 * resp set mac mode1
	 * 
	 * @param responseData
	 * @param status
	 * @param dataSize
	 */
	private void respResetMacMode1(short[] responseData, short status, int dataSize) {
		// Clears the timeout state before reporting. The error status maps to MAC_KEY_INDEX_ERROR,
		// and any unlisted status maps to FAILED.
		DeviceImpl.resetMacMode1Listener.isTimeout(false);
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:	
			DeviceImpl.resetMacMode1Listener.resetMacMode1Status(ResetMacMode1Listener.SUCCESS);
			break;
		case OrderConstant.FAIL_STATUS:
			DeviceImpl.resetMacMode1Listener.resetMacMode1Status(ResetMacMode1Listener.FAILED);
			break;
		case OrderConstant.ERROR_STATUS:
			DeviceImpl.resetMacMode1Listener.resetMacMode1Status(ResetMacMode1Listener.MAC_KEY_INDEX_ERROR);
			break;
		default:
			DeviceImpl.resetMacMode1Listener.resetMacMode1Status(ResetMacMode1Listener.FAILED);
			break;
		}
	}
	
	/**
	 * resp set mac modex919
	 * 
	 * @param responseData
	 * @param status
	 * @param dataSize
	 */
	private void respResetMacModeX919(short[] responseData, short status, int dataSize) {
		// Mirrors respResetMacMode1 for the X919 listener, using the ResetMacModeX919 result
		// constants.
		DeviceImpl.resetMacModeX919Listener.isTimeout(false);
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:	
			DeviceImpl.resetMacModeX919Listener.resetMacModeX919Status(ResetMacModeX919.SUCCESS);
			break;
		case OrderConstant.FAIL_STATUS:
			DeviceImpl.resetMacModeX919Listener.resetMacModeX919Status(ResetMacModeX919.FAILED);
			break;
		case OrderConstant.ERROR_STATUS:
			DeviceImpl.resetMacModeX919Listener.resetMacModeX919Status(ResetMacModeX919.MAC_KEY_INDEX_ERROR);
			break;
		default:
			DeviceImpl.resetMacModeX919Listener.resetMacModeX919Status(ResetMacModeX919.FAILED);
			break;
		}
	}

	/**
	 * On success, indices 7 and 8 form a big-endian 16-bit count (0x01 and 0x20 give 256 + 32 =
	 * 288), and the values from index 9 onward are hex-encoded into the data string. Any other
	 * status reports -1 and null.
	 */
	private void respReadData(short[] responseData, short status, int dataSize) {
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			int bytes = 0;
			if (responseData.length>=8) {
				int aboveBit = responseData[7];
				int belowBit = responseData[8];
				bytes = (aboveBit&0x000000FF)<<8;
				bytes = bytes+belowBit;
			}
			StringBuffer data = new StringBuffer();
			for (int i = 9 ; i < dataSize+6 ; i++){
				short d = responseData[i];
				String value = Integer.toHexString(d);
				if (d<=0x0F) {
					value = "0"+value;
				}
				data.append(value);
			}
			// size is the number of data values, dataSize - 3. When it is odd, the last hex
			// character is removed, so dataSize 6 gives three values and six characters, trimmed
			// to five.
			int size = dataSize+6-9;
			if (size%2!=0) {
				data.deleteCharAt(data.length()-1);
			}
			DeviceImpl.readDataListener.readData(bytes, data.toString());
			break;
		default:
			DeviceImpl.readDataListener.readData(-1, null);
			break;
		}
	}

	/**
	 * On success, reports the 16-bit count formed from indices 7 and 8 as in respReadData. A frame
	 * shorter than eight values, or any other status, reports -1.
	 */
	private void respWriteData(short[] responseData, short status) {
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			int bytes = 0;
			if (responseData.length>=8) {
				int aboveBit = responseData[7];
				int belowBit = responseData[8];
				bytes = (aboveBit&0x000000FF)<<8;
				bytes = bytes+belowBit;
				System.out.println("aboveBit:"+aboveBit+",belowBit:"+belowBit+" write bytes:"+bytes);
				DeviceImpl.writeDataListener.writeBytes(bytes);
			}else{
				DeviceImpl.writeDataListener.writeBytes(-1);
			}
			break;
		default:
			DeviceImpl.writeDataListener.writeBytes(-1);
			break;
		}
	}
	
	
	/**
	 * Works like respReadData but hands the listener the raw values from index 9 onward, dataSize
	 * - 3 of them, instead of a hex string. Exceptions are caught here, such as a negative array
	 * size when dataSize is below 3, so handleMsg still marks the reply as successful.
	 */
	private void respReadConfigs(short[] responseData, short status, int dataSize) {
		try {
			switch (status) {
			case OrderConstant.SUCCESS_STATUS:
				int bytes = 0;
				if (responseData.length>=8) {
					int aboveBit = responseData[7];
					int belowBit = responseData[8];
					bytes = (aboveBit&0x000000FF)<<8;
					bytes = bytes+belowBit;
				}
				short[] data = new short[dataSize+6-9];
				for (int i = 9 ; i < dataSize+6 ; i++){
					data[i-9] = responseData[i];
				}
				DeviceImpl.posReadConfigs.readConfigs(bytes, data);
				break;
			default:
				DeviceImpl.posReadConfigs.readConfigs(-1, null);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The count width follows the announced size. dataSize 3 means a two-value big-endian count
	 * after the status, dataSize 2 means a single value used as is, and any other size reports 0.
	 */
	private void respWriteConfigs(short[] responseData, short status, int datasize) {
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			int bytes = 0;
			if (responseData.length>=8) {
				int aboveBit = responseData[7];
				if (datasize==3) {
					int belowBit = responseData[8];
					bytes = (aboveBit&0x000000FF)<<8;
					bytes = bytes+belowBit;
				}else if(datasize==2){
					bytes=aboveBit;
				}
				
				DeviceImpl.posWriteConfigs.writeConfigs(bytes);
			}else{
				DeviceImpl.posWriteConfigs.writeConfigs(-1);
			}
			break;
		default:
			DeviceImpl.posWriteConfigs.writeConfigs(-1);
			break;
		}
		
	}

	/**
	 * resp getmac funciton
	 * 
	 * @param responseData
	 * @param status
	 * @param dataSize
	 */
	private void respGetMac(short[] responseData, short status, int dataSize) {
		// On success, each payload value from index 7 becomes one character of the MAC text. Any
		// other status only clears the timeout state and delivers no value.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			StringBuffer mac  = new StringBuffer();
			for (int i = 7 ; i < dataSize+6; i++){
				char cc = (char) responseData[i];
				mac.append(cc);
			}
			DeviceImpl.macListener.getMacValue(mac.toString());
			break;
		default:
			DeviceImpl.macListener.isTimeout(false);
			break;
		}
	}
	
	/**
	 * resp clear track data
	 * 
	 * @param status
	 */
	private void respClearTrack2(short status) {
		// Only a failure status also clears the timeout state; success reports true alone.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			DeviceImpl.clearTrack2Listener.isCleared(true);
			break;
		default:
			DeviceImpl.clearTrack2Listener.isCleared(false);
			DeviceImpl.clearTrack2Listener.isTimeout(false);
			break;
		}
	}

	/**
	 * Builds the track 2 text with one character per payload value from index 7; other statuses
	 * only call isTimeout(false).
	 */
	private void respGetTrack2(short[] responseData, short status, int dataSize) {
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			StringBuffer track2 = new StringBuffer();
			for (int i = 7; i < dataSize+6; i++) {
			    char data = (char)responseData[i];
			    track2.append(data);
			}
			DeviceImpl.track2Listener.getTrack2(track2.toString());
		    break;
		default:
			DeviceImpl.track2Listener.isTimeout(false);
			break;
		}
	}
	
	/**
	 * resp pin block
	 * 
	 * @param responseData
	 * @param status
	 * @param dataSize
	 */
	private void respPinBlock(short[] responseData, short status, int dataSize) {
		// Hex-encodes the payload from index 7 in upper case, two digits per value as in the MAC
		// handlers. Other statuses only call isTimeout(false) and deliver no PIN block.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			StringBuffer pin = new StringBuffer();
			for (int i = 7 ; i < dataSize+6;i++){
		    	short data = responseData[i]; 
		    	String value = Integer.toHexString(responseData[i]);
		    	if (data<=0x0F) {
					value = "0"+value;
				}
		    	pin.append(value);
		    }
			DeviceImpl.pinListener.getPin(pin.toString().toUpperCase());
		    break;

		default:
			DeviceImpl.pinListener.isTimeout(false);
			break;
		}
	}
	
	/**
	 * resp query device active state
	 * 
	 * @param responseData
	 * @param status
	 */
	private void respQueryDeviceActivite(short[] responseData, int status) {
		// On success, index 7 holds the state flag, and only the value 1 counts as active. A
		// missing flag, any other value or a non-success status all report false.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			short responseStatus = -1;
			if(responseData.length>7){
				responseStatus = responseData[7];
			}
			if (responseStatus==1) {//0x01已激活,0x00未激活
				DeviceImpl.activeStateListener.queryResult(true);
			}else{
				DeviceImpl.activeStateListener.queryResult(false);
			}
			break;
		default:
			DeviceImpl.activeStateListener.queryResult(false);
			break;
		}
	}
	
	/**
	 * resp inject sn
	 * 
	 * @param status
	 */
	private void respInjectSn(short status) {
		// Reports true only for success; failure and every unlisted status report false.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			DeviceImpl.injectSNListener.injectResult(true);
			break;
		case OrderConstant.FAIL_STATUS://操作失败返回
			DeviceImpl.injectSNListener.injectResult(false);
			break;
		default:
			DeviceImpl.injectSNListener.injectResult(false);
			break;
		}
	}
	
	/**
	 * Success reports the keys as cleared, and any other status reports false; neither path calls
	 * isTimeout.
	 */
	private void respReqInjectFK(short status) {
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			DeviceImpl.clearAllKeysListener.isCleared(true);
			break;
		default:
			DeviceImpl.clearAllKeysListener.isCleared(false);
			break;
		}
		
	}
	
	/**
	 * Maps each status to a MasterKeyListener result, and status 13 reports NO_SN. An unlisted
	 * status produces no callback, so the listener hears nothing for it.
	 */
	private void respInjectEncMasterKey(short status) {
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			Log.i(TAG," inject fk success");
			DeviceImpl.masterKeyListener.injectMkResult(MasterKeyListener.SUCCESS, true);
			break;
		case OrderConstant.FAIL_STATUS:
			Log.i(TAG," inject fk fail");
			DeviceImpl.masterKeyListener.injectMkResult(MasterKeyListener.FAILED, false);
			break;
		case OrderConstant.ERROR_STATUS: 
			Log.i(TAG," key error");
			DeviceImpl.masterKeyListener.injectMkResult(MasterKeyListener.ERROR, false);
			break;
		case 13:
			DeviceImpl.masterKeyListener.injectMkResult(MasterKeyListener.NO_SN, false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * On success, returns the payload from index 7 as characters; any other status reports null.
	 */
	private void respGetPinLen(short[] responseData, short status, int dataSize) {
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			StringBuffer pinLen  = new StringBuffer();
			for (int i = 7 ; i < dataSize+6; i++){
				char cc = (char) responseData[i];
				pinLen.append(cc);
			}
			DeviceImpl.getPinLenListener.getPinLen(pinLen.toString());
			break;
		default:
			DeviceImpl.getPinLenListener.getPinLen(null);
			break;
		}
	}

	private void respSetPinLen(short status) {
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			DeviceImpl.setPinLenListener.setPinLenResult(true);
			break;
		default:
			DeviceImpl.setPinLenListener.setPinLenResult(false);
			break;
		}
	}
	
	/**
	 * get lib version
	 * 
	 * @param status
	 * @param responseData
	 * @param dataSize
	 */
	private void getLibversion(short status,short[] responseData,int dataSize) {
		// Both branches call isTimeout(false) after the version callback; a non-success status
		// delivers a null version.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			StringBuffer libVersion  = new StringBuffer();
			for (int i = 7 ; i < dataSize + 6;i++){
				char cc = (char) responseData[i];
				libVersion.append(cc);
			}
			DeviceImpl.libVersionListener.getLibVersion(libVersion.toString());
			DeviceImpl.libVersionListener.isTimeout(false);
			break;
		default:
			DeviceImpl.libVersionListener.getLibVersion(null);
			DeviceImpl.libVersionListener.isTimeout(false);
			break;
		}
	}
	
	/**
	 * key down response
	 * @param status
	 */
	private void respKeyDown(short status) {
		// KEY_LOST and LOCK_STATUS get their own EventListener results; every other non-success
		// status collapses to FAIL.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			DeviceImpl.keyDownListener.injectKeyResult(EventListener.SUCCESS);
			DeviceImpl.keyDownListener.isTimeout(false);
			break;
		case OrderConstant.KEY_LOST:
			DeviceImpl.keyDownListener.injectKeyResult(EventListener.KEY_LOST);
			DeviceImpl.keyDownListener.isTimeout(false);
			break;
		case OrderConstant.LOCK_STATUS:
			DeviceImpl.keyDownListener.injectKeyResult(EventListener.LOCKED);
			DeviceImpl.keyDownListener.isTimeout(false);
			break;
		default:
			DeviceImpl.keyDownListener.injectKeyResult(EventListener.FAIL);
			DeviceImpl.keyDownListener.isTimeout(false);
			break;
		}
	}

	/**
	 * Each success acknowledgement advances the shared PACKET_INDEX, queues the next chunk and
	 * reports progress, so the upgrade moves forward one chunk per device reply. Status -1, which
	 * dealWithBusiness passes when the frame has no status value, is reported as 100 percent.
	 * Unlisted statuses are ignored.
	 */
	private void respUpgradeDataRange(short status) {
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			if(loggerOn)Log.i(TAG,"upgrade  data range success");
			// Must come before sendDataRange and updateProgress: the chunk sent uses the new
			// index, and progress counts the chunks before it.
			OrderConstant.PACKET_INDEX++;
			sendDataRange(OrderConstant.PACKET_INDEX);
			updateProgress();
			break;
		case OrderConstant.FAIL_STATUS:
			if(loggerOn)Log.i(TAG,"upgrade  data range fail");
			DeviceImpl.upgradeListener.upgradeException(UpgradeListener.UPGRADE_FAILURE);
			DeviceImpl.upgradeListener.isTimeout(false);
			break;

		case OrderConstant.OVER_RANGE:
			DeviceImpl.upgradeListener.upgradeException(UpgradeListener.FILE_OVER_RANGE);
			DeviceImpl.upgradeListener.isTimeout(false);
			break;
		case -1:
			DeviceImpl.upgradeListener.upgradePercent(100);
			DeviceImpl.upgradeListener.isTimeout(false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * When the kernel upgrade request is accepted, sets loadUpgrade and isUpgrading, resets
	 * PACKET_SEQUENCE to 1 and sends the chunk at the incremented PACKET_INDEX, which starts the
	 * acknowledgement loop in respUpgradeDataRange. Refusal and unlisted statuses report false,
	 * while OVER_RANGE reports FILE_OVER_RANGE instead.
	 */
	private void respUpgradeKernel(short status) {
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			if(loggerOn)Log.i(TAG,"request upgrade kernel success");
			GlobalConstant.loadUpgrade = true;
			DeviceImpl.upgradeListener.upgradeResult(true);
			DeviceImpl.upgradeListener.isTimeout(false);
			OrderConstant.PACKET_SEQUENCE = 1;
			GlobalConstant.isUpgrading = true;
			OrderConstant.PACKET_INDEX++;
			sendDataRange(OrderConstant.PACKET_INDEX);
			break;
		case OrderConstant.FAIL_STATUS:
			if(loggerOn)Log.i(TAG,"request upgrade kernel fail");
			DeviceImpl.upgradeListener.upgradeResult(false);
			DeviceImpl.upgradeListener.isTimeout(false);
			break;
		case OrderConstant.OVER_RANGE:
			DeviceImpl.upgradeListener.upgradeException(UpgradeListener.FILE_OVER_RANGE);
			DeviceImpl.upgradeListener.isTimeout(false);
			break;
		default:
			if(loggerOn)Log.i(TAG,"request upgrade kernel error");
			DeviceImpl.upgradeListener.upgradeResult(false);
			DeviceImpl.upgradeListener.isTimeout(false);
			break;
		}
	}

	/**
	 * Reads seven fields from indices 6 to 12 only when the frame has more than 12 values;
	 * otherwise all of them stay -1. The checks run in a fixed order: inactive device, then a PIN
	 * key or package key error, then order information over range, and only after those the amount
	 * display and swipe request results.
	 */
	private void respSwipeCard(short[] responseData) {
		short status = -1;
		short isActive = -1;
		short isShowAmount = -1;
		short reqSwipeStatus = -1;
		short pinKeyStatus = -1;
		short packageKeyStatus = -1;
		short infoOutofBounds = -1;
		if (responseData.length>12) {
			status = responseData[6];
			isActive = responseData[7];
			isShowAmount = responseData[8];
			reqSwipeStatus = responseData[9];
			pinKeyStatus = responseData[10];
			packageKeyStatus = responseData[11];
			infoOutofBounds = responseData[12];
		}
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			if (isActive == OrderConstant.DEVICE_NOT_ACTIVE) {
				DeviceImpl.swiperCardListener.swipeCard(SwiperCardListener.DEVICE_NOT_ACTIVE);
				DeviceImpl.swiperCardListener.isTimeout(false);
				if (loggerOn) {
					Log.i(TAG,"device not active");
				}
				break;
			}else if(pinKeyStatus==OrderConstant.ERROR_STATUS||packageKeyStatus==OrderConstant.ERROR_STATUS){
				if (loggerOn) {
					Log.i(TAG,"pin key or package key error");
				}
				DeviceImpl.swiperCardListener.swipeCard(SwiperCardListener.SHOW_ORDER_FAIL);
				break;
			}else if(infoOutofBounds==OrderConstant.OVER_RANGE){//下单信息超范围
				DeviceImpl.swiperCardListener.swipeCard(SwiperCardListener.ORDER_OVER_RANGE);
				DeviceImpl.swiperCardListener.isTimeout(false);
				if (loggerOn) {
					Log.i(TAG,"order info over range");
				}
				// Returns instead of breaking; since nothing follows the switch, the effect is the
				// same.
				return;
			}
			// Once the amount was shown, the swipe request status decides the result. A
			// reqSwipeStatus that is not success, failure or error produces no callback.
			if (isShowAmount==OrderConstant.SUCCESS_STATUS) {
				if(loggerOn)Log.i(TAG,"send orderinfo success");
				if (reqSwipeStatus==OrderConstant.SUCCESS_STATUS) {
					DeviceImpl.swiperCardListener.swipeCard(SwiperCardListener.REQ_SWIPE_SUCCESS);
					DeviceImpl.swiperCardListener.isTimeout(false);
					if(loggerOn)Log.i(TAG,"resp card success");
				}else if(reqSwipeStatus==OrderConstant.FAIL_STATUS){
					if(loggerOn)Log.i(TAG,"Initialize magnetic read  fail");
					DeviceImpl.swiperCardListener.swipeCard(SwiperCardListener.SHOW_ORDER_FAIL);
				}else if(reqSwipeStatus==OrderConstant.ERROR_STATUS){
					if(loggerOn)Log.i(TAG,"key error");
					DeviceImpl.swiperCardListener.swipeCard(SwiperCardListener.SHOW_ORDER_FAIL);
				}
			}else if (isShowAmount==OrderConstant.OVER_RANGE) {
				if(loggerOn)Log.i(TAG,"send orderinfo fail");
				DeviceImpl.swiperCardListener.swipeCard(SwiperCardListener.ORDER_OVER_RANGE);
				DeviceImpl.swiperCardListener.isTimeout(false);
			}else {
				if(loggerOn)Log.i(TAG,"order amount error");
				DeviceImpl.swiperCardListener.swipeCard(SwiperCardListener.SHOW_ORDER_FAIL);
				DeviceImpl.swiperCardListener.isTimeout(false);
			}
			break;
			

		// Any top-level status other than success reports SWIPE_REQ_EXCEPTION and clears the
		// timeout state.
		default:
			if(loggerOn)Log.i(TAG,"request card fail");
			DeviceImpl.swiperCardListener.swipeCard(SwiperCardListener.SWIPE_REQ_EXCEPTION);
			DeviceImpl.swiperCardListener.isTimeout(false);
			break;
		}
	}

	/**
	 * Success and failure report the reset result; other statuses produce no callback.
	 */
	private void resetMagcardReader(short status) {
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			DeviceImpl.magHeadListener.resetMagHeadResult(true);
			DeviceImpl.magHeadListener.isTimeout(false);
			break;
		case OrderConstant.FAIL_STATUS://操作失败
			DeviceImpl.magHeadListener.resetMagHeadResult(false);
			DeviceImpl.magHeadListener.isTimeout(false);
			break;
		default:
			break;
		}
	}

	/**
	 * fetch order id
	 * 
	 * @param responseData
	 * @param status
	 * @param dataSize
	 */
	private void fetchOrderId(short[] responseData,short status,int dataSize) {
		// Success returns the order id as characters from index 7, and failure returns null.
		// Unlisted statuses produce no callback.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			StringBuffer orderId = new StringBuffer();
			for (int i = 7; i < dataSize + 6; i++) {
				char cc = (char) responseData[i];
				orderId.append(cc);
			}
			DeviceImpl.orderIdListener.getOrderId(orderId.toString());
			DeviceImpl.orderIdListener.isTimeout(false);
			break;
		case OrderConstant.FAIL_STATUS:
			DeviceImpl.orderIdListener.getOrderId(null);
			DeviceImpl.orderIdListener.isTimeout(false);
			if(loggerOn)Log.i(TAG,"orderid not exist");
			break;
		default:
			break;
		}
	}

	/**
	 * fetch order amount
	 * 
	 * @param responseData
	 * @param status
	 * @param dataSize
	 */
	private void fetchOrderAmount(short[] responseData,short status,int dataSize) {
		// On success, parses the characters from index 7 with Double.valueOf, so text like "12.50"
		// gives 12.5. Text that does not parse throws NumberFormatException, which handleMsg
		// catches, and the reply is then left unmarked. Failure reports -1.0.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			StringBuffer dealData = new StringBuffer();
			for (int i = 7; i < dataSize+6; i++) {
				char cc = (char) responseData[i];
				dealData.append(cc);
			}
			double consume = Double.valueOf(dealData.toString());
			DeviceImpl.orderAmountListener.getOrderAmount(consume);
			DeviceImpl.orderAmountListener.isTimeout(false);
			break;
		case OrderConstant.FAIL_STATUS:
			DeviceImpl.orderAmountListener.getOrderAmount(-1.0);
			DeviceImpl.orderAmountListener.isTimeout(false);
			if(loggerOn)Log.i(TAG,"custom amount not exist");
			break;
		default:
			break;
		}
	}

	/**
	 * get N38 version
	 * 
	 * @param responseData
	 * @param status
	 * @param dataSize
	 */
	private void fetchVersion(short[] responseData,short status,int dataSize) {
		// Reports through getVersion and getVersionTimeout instead of isTimeout; unlisted statuses
		// produce no callback.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			StringBuffer version = new StringBuffer();
			for (int i = 7; i < dataSize+6; i++) {
				char data = (char)responseData[i];
				version.append(data);
			}
			DeviceImpl.versionListener.getVersion(version.toString());
			DeviceImpl.versionListener.getVersionTimeout(false);
			break;
		case OrderConstant.FAIL_STATUS:
			DeviceImpl.versionListener.getVersion(null);
			DeviceImpl.versionListener.getVersionTimeout(false);
			if(loggerOn)Log.i(TAG,"can not fetch N38 version");
			break;
		default:
			break;
		}
	}

	/**
	 * set timeout
	 * 
	 * @param status
	 */
	private void respSetTimeout(short status) {
		// Any non-success status reports false, and both paths clear the timeout state.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			DeviceImpl.operationTimeOutListener.setOperationTimeout(true);
			DeviceImpl.operationTimeOutListener.isTimeout(false);
			break;
		default:
			DeviceImpl.operationTimeOutListener.setOperationTimeout(false);
			DeviceImpl.operationTimeOutListener.isTimeout(false);
			break;
		}
	}

	/**
	 * connect N38
	 * @param responseData
	 * @param status
	 * @param dataSize
	 */
	private void respConnect(short[] responseData, short status, int dataSize) {
		// Records in GlobalConstant.isInkernel whether the device answered from boot or from
		// kernel mode, then marks it connected. Other statuses leave the connection state as it
		// was.
		switch (status) {
		case OrderConstant.IN_BOOT:
			GlobalConstant.isInkernel = false;
			connectDevices();
			break;
		case OrderConstant.IN_KERNEL:
			GlobalConstant.isInkernel = true;
			connectDevices();
			break;
		default:
			break;
		}
	}

	/**
	 * response to get card id instruction
	 * @param responseData 返回数据
	 * @param status	 状态码
	 * @param dataSize  返回数据体长度
	 */
	private void respCardNo(short[] responseData,short status,int dataSize) {
		// Success delegates to fetchCardNo and failure reports null. The error status only logs
		// and makes no callback.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			fetchCardNo(responseData, dataSize);
			break;
		case OrderConstant.FAIL_STATUS:
			DeviceImpl.cardNOListener.getCardNO(null);
			DeviceImpl.cardNOListener.isTimeout(false);
			break;
		case OrderConstant.ERROR_STATUS:
			if(loggerOn)Log.i(TAG,"response request card error");
			break;
		default:
			break;
		}
	}
	
	/**
	 * response to get device serial number instruction
	 * @param responseData 返回数据
	 * @param status	 状态码
	 * @param dataSize  返回数据体长度
	 */
	private void respDeviceSerial(short[] responseData,short status,int dataSize) {
		// Only success produces a callback; failure only logs, so snListener hears nothing in that
		// case.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			fetchDevicesSerial(responseData,dataSize);
			break;
		case OrderConstant.FAIL_STATUS:
			if(loggerOn)Log.i(TAG,"query serial error");
			break;
		default:
			break;
		}
	}
	
	/**
	 * response to get deal data instruction
	 * @param responseData 返回数据
	 * @param status	 状态码
	 * @param dataSize  返回数据体长度
	 */
	private void respTransactionData(short[] responseData,short status,int dataSize) {
		// Success hands off to fetchDealResult for hex encoding, while failure and OVER_RANGE both
		// report null track data. Other statuses only log.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			if(loggerOn)Log.i(TAG,"query deal data succcess");
			fetchDealResult(responseData,dataSize);
			break;
		case OrderConstant.FAIL_STATUS:
			if(loggerOn)Log.i(TAG,"query deal data error");
			DeviceImpl.trackDataListener.getTrackData(null);
			DeviceImpl.trackDataListener.isTimeout(false);
			break;
		case OrderConstant.OVER_RANGE:
			if(loggerOn)Log.i(TAG,"deal data over range");
			DeviceImpl.trackDataListener.getTrackData(null);
			DeviceImpl.trackDataListener.isTimeout(false);
			break;
		default:
			if(loggerOn)Log.i(TAG,"deal status="+status);
			break;
		}
	}
	/**
	 * response to reset device instruction
	 * @param status	 状态码
	 */
	private void respResetDevice(short status) {
		// Success and failure report to resetDeviceListener; other statuses are ignored.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			if(loggerOn)Log.i(TAG,"clean N38 data success");
			DeviceImpl.resetDeviceListener.resetDevice(true);
			DeviceImpl.resetDeviceListener.isTimeout(false);
			break;
		case OrderConstant.FAIL_STATUS:
			if(loggerOn)Log.i(TAG,"clear N38 data fail");
			DeviceImpl.resetDeviceListener.resetDevice(false);
			DeviceImpl.resetDeviceListener.isTimeout(false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the status, key type and key index from indices 6 to 8 only when the frame has more
	 * than nine values. On failure, reports the key as missing with those type and index values.
	 */
	private void respQueryKeyIsExist(short[] responseData) {
		try {
			int status  = -1;
			int keyType  = -1;
			int keyIndex = -1;
			if (responseData.length>9) {
				status = responseData[6];
				keyType = responseData[7];
				keyIndex = responseData[8];
			}
			switch (status) {
			case OrderConstant.SUCCESS_STATUS:
				queryKeyIsExist(responseData);
				break;
			case OrderConstant.FAIL_STATUS:
				DeviceImpl.keyStateListener.isKeyExist(keyType, keyIndex, false);
				DeviceImpl.keyStateListener.isTimeout(false);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * response to obtain KVC method
	 * @param responseData  返回数据
	 * @param status		状态码
	 * @param dataSize		 返回数据体长度
	 */
	private void respKVC(short[] responseData,short status,int dataSize){
		// Hex-encodes from index 9, so the values at indices 7 and 8 are left out of the KVC
		// string. Failure and error both report null.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			StringBuffer kvcData = new StringBuffer();
			if(loggerOn)Log.i(TAG,"KVC obtain success");
			for (int i = 9; i < dataSize + 6;i++){
		    	short data = responseData[i]; 
		    	String value = Integer.toHexString(responseData[i]);
		    	if (data<=0x0F) {
					value = "0"+value;
				}
		    	kvcData.append(value);
		    }
			DeviceImpl.kvcListener.getKVC(kvcData.toString());
			DeviceImpl.kvcListener.isTimeout(false);
			break;
		case OrderConstant.FAIL_STATUS://KVC失败
			if(loggerOn)Log.i(TAG,"KVC obtain fail");
			DeviceImpl.kvcListener.getKVC(null);
			DeviceImpl.kvcListener.isTimeout(false);
			break;
		case OrderConstant.ERROR_STATUS://密钥错误
			if(loggerOn)Log.i(TAG,"KVC obtain error");
			DeviceImpl.kvcListener.getKVC(null);
			DeviceImpl.kvcListener.isTimeout(false);
			break;
		default:
			break;
		}
	}

	/**
	 * query key state
	 * 
	 * @param responseData
	 */
	private void queryKeyIsExist(short[] responseData){
		// Key type and index come from indices 7 and 8, and the existence flag at index 9 decides
		// the callback. Any flag other than KEY_NOT_EXIST or KEY_EXIST produces no callback.
		short responseStatus = -1;
		int keyType  = responseData[7];
		int keyIndex = responseData[8];
		if(responseData.length>9){
			responseStatus = responseData[9];
		}
		switch (responseStatus) {
		case OrderConstant.KEY_NOT_EXIST:
			DeviceImpl.keyStateListener.isKeyExist(keyType, keyIndex, false);
			DeviceImpl.keyStateListener.isTimeout(false);
			if(loggerOn)Log.i(TAG,"key not exist");
			break;
		case OrderConstant.KEY_EXIST:
			DeviceImpl.keyStateListener.isKeyExist(keyType, keyIndex, true);
			DeviceImpl.keyStateListener.isTimeout(false);
			if(loggerOn)Log.i(TAG,"key exist");
			break;
		default:
			break;
		}
	}
	
	/**
	 * fetch deal state
	 * 
	 * @param responseData
	 * @param dataSize
	 */
	private void fetchDealResult(short[] responseData,int	dataSize) {
		// Hex-encodes the payload from index 7, two digits per value as in the MAC handlers, and
		// delivers the result as track data.
		StringBuffer sb = new StringBuffer();
		for (int i = 7; i < dataSize + 6;i++){
			short data=responseData[i];
			String value = Integer.toHexString(responseData[i]);
			if (data<=0x0F) {
				value = "0" + value;
			}
			sb.append(value);
		}
		DeviceImpl.trackDataListener.getTrackData(sb.toString());
		DeviceImpl.trackDataListener.isTimeout(false);
	}
	
	/**
	 * 
	 * query order state
	 * @param responseData
	 */
	private void queryCurrentStatus(short[] responseData,short status){
		// Reads the operation stage, its result, the charge flag and the swipe error flag from
		// indices 7 to 10, but only when the frame has more than ten values. A charge flag of 1
		// reports LOW_POWER_STATE before and apart from the status checks, so a single reply can
		// produce two state callbacks.
		short operateStatus = -1;
		short responseStatus = -1;
		short responseChargeStatus=-1;
		short swipeErrorFlag=-1;
		if(responseData.length>10){
			operateStatus = responseData[7];
			responseStatus = responseData[8];
			responseChargeStatus=responseData[9];
			swipeErrorFlag=responseData[10];
		}
		if (responseChargeStatus==0x01) {
			DeviceImpl.deviceStateListener.getDeviceState(DeviceStateListener.LOW_POWER_STATE);
			DeviceImpl.deviceStateListener.isTimeout(false);
			if(loggerOn)Log.i(TAG,"low power");
		}
		// On success, the reply is decoded first by operation stage and then by that stage's
		// result; FINAL_STATUS_SUCCESS reports TRACK_DATA_STATE directly.
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			switch (operateStatus) {
			case OrderConstant.IDLE_STATUS:
				switch (responseStatus) {
				case OrderConstant.SUCCESS_STATUS:
					if(loggerOn)Log.i(TAG,"operate Idle");
					DeviceImpl.deviceStateListener.getDeviceState(DeviceStateListener.DEVICE_IDLE_STATE);
					DeviceImpl.deviceStateListener.isTimeout(false);
					break;

				default:
					break;
				}
				break;
			case OrderConstant.SHOW_ORDER:
				switch (responseStatus) {
				case OrderConstant.SUCCESS_STATUS:
					if(loggerOn)Log.i(TAG,"show order amount success");
					DeviceImpl.deviceStateListener.getDeviceState(DeviceStateListener.ORDER_SHOW_SUCCESS);
					DeviceImpl.deviceStateListener.isTimeout(false);
					break;
				case OrderConstant.FAIL_STATUS:
					if(loggerOn)Log.i(TAG,"show order amount fail");
					DeviceImpl.deviceStateListener.getDeviceState(DeviceStateListener.ORDER_SHOW_FAIL);
					DeviceImpl.deviceStateListener.isTimeout(false);
					break;
				case OrderConstant.CANCEL_STATUS:
					if(loggerOn)Log.i(TAG,"show order amount,custom cancel");
					DeviceImpl.deviceStateListener.getDeviceState(DeviceStateListener.USER_CANCEL_STATE);
					DeviceImpl.deviceStateListener.isTimeout(false);
					break;
				default:
					break;
				}
				break;
			case OrderConstant.WAIT_SWIPE:
					// A swipe error flag of 1 reports SWIPE_FAIL_STATE first, and the stage result
					// below can then add a second state callback.
					if(swipeErrorFlag==0x01){
						if(loggerOn)Log.i(TAG,"swipe fail,resent request swipe card");
						DeviceImpl.deviceStateListener.getDeviceState(DeviceStateListener.SWIPE_FAIL_STATE);
						DeviceImpl.deviceStateListener.isTimeout(false);
					}
					switch (responseStatus) {
					case OrderConstant.SUCCESS_STATUS:
						if(loggerOn)Log.i(TAG,"wait swipe response success,plz swipe");
						DeviceImpl.deviceStateListener.getDeviceState(DeviceStateListener.WAIT_SWIPE_STATE);
						DeviceImpl.deviceStateListener.isTimeout(false);
						break;
					case OrderConstant.FAIL_STATUS:
						if(loggerOn)Log.i(TAG,"wait swipe response fail");
						break;
					case OrderConstant.TIMEOUT_STATUS:
						if(loggerOn)Log.i(TAG,"wait swipe response timeout");
						// This is the only case that reports isTimeout(true), and it makes no
						// state callback.
						DeviceImpl.deviceStateListener.isTimeout(true);
						break;
					case OrderConstant.CANCEL_STATUS:
						if(loggerOn)Log.i(TAG,"wait swipe response cancel");
						DeviceImpl.deviceStateListener.getDeviceState(DeviceStateListener.USER_CANCEL_STATE);
						DeviceImpl.deviceStateListener.isTimeout(false);
						break;		
					default:
						if(loggerOn)Log.i(TAG,"wait swipe operate error");
						break;
					}
				break;
			case OrderConstant.WAIT_ENTER_PWD:
				switch (responseStatus) {
				case OrderConstant.SUCCESS_STATUS:
					DeviceImpl.deviceStateListener.getDeviceState(DeviceStateListener.SWIPE_SUCCESS_STATE);
					DeviceImpl.deviceStateListener.isTimeout(false);
					break;
				case OrderConstant.CANCEL_STATUS:
					if(loggerOn)Log.i(TAG," enter pwd response cancel");
					DeviceImpl.deviceStateListener.getDeviceState(DeviceStateListener.USER_CANCEL_STATE);
					DeviceImpl.deviceStateListener.isTimeout(false);
					break;	
				case OrderConstant.TIMEOUT_STATUS:
					if(loggerOn)Log.i(TAG,"wait enter pwd time out");
					break;	
				default:
					if(loggerOn)Log.i(TAG," wait enter pwd response timeout");
					break;
				}
				break;
			// Outcomes after PIN entry completes are only logged; no listener is called.
			case OrderConstant.ENTER_PWD_COMPLETE:
				switch (responseStatus) {
				case OrderConstant.SUCCESS_STATUS:
					if(loggerOn)Log.i(TAG," enter pwd complete response success");
					break;
				case OrderConstant.FAIL_STATUS:
					if(loggerOn)Log.i(TAG," enter pwd complete response fail");
					break;
				case OrderConstant.CANCEL_STATUS:
					if(loggerOn)Log.i(TAG," enter pwd complete response cancel");
					break;	
				default:
					if(loggerOn)Log.i(TAG," enter pwd complete response timeout");
					break;
				}
				break;
			case OrderConstant.FACTORY_KEY_MISS:
				DeviceImpl.deviceStateListener.getDeviceState(DeviceStateListener.FK_MISS);
				DeviceImpl.deviceStateListener.isTimeout(false);
				break;
			default:
				break;
			}
			break;
		case OrderConstant.FINAL_STATUS_SUCCESS://全过程交易成功
			if(loggerOn)Log.i(TAG,"the final  deal succes");
			DeviceImpl.deviceStateListener.getDeviceState(DeviceStateListener.TRACK_DATA_STATE);
			DeviceImpl.deviceStateListener.isTimeout(false);
			break;
		
		default:
			if(loggerOn)Log.i(TAG," DATA ERROR");
			break;
		}
	}

	
	/**
	 * resp card number
	 * @param responseData
	 * @param dataSize
	 */
	private void fetchCardNo(short[] responseData,int dataSize){
		// Builds the card number with one character per payload value, from index 7 through index
		// dataSize + 5.
		StringBuffer cardNo = new StringBuffer();
		for (int i = 7; i < dataSize+6; i++) {
			char data = (char)responseData[i];
			cardNo.append(data);
		}
		DeviceImpl.cardNOListener.getCardNO(cardNo.toString());
		DeviceImpl.cardNOListener.isTimeout(false);
	}
	
	/**
	 * fetch device serial
	 * @param responseData
	 * @param dataSize
	 */
	private void fetchDevicesSerial(short[] responseData,int dataSize){
		// Uses the same character decoding as fetchCardNo and delivers the result through
		// snListener, followed by getSnTimeout(false).
		StringBuffer serial = new StringBuffer();
		for (int i = 7; i < dataSize+6; i++) {
			char data = (char)responseData[i];
			serial.append(data);
		}
		DeviceImpl.snListener.getSN(serial.toString());
		if(loggerOn)Log.i(TAG,"SN:"+ serial.toString());
		DeviceImpl.snListener.getSnTimeout(false);
	}

	
	/**
	 * resp connect devices
	 */
	private void connectDevices(){
		if(loggerOn)Log.i(TAG,"connect device success......");
		// Shared by both connect outcomes: sets the global connected flag and then reports
		// DEVICE_CHECKED to the headset listener.
		GlobalConstant.isConnected = true;
		DeviceImpl.headSetStateListener.getHeadSetState(HeadSetStateListener.DEVICE_CHECKED);
	}
	
	/**
	 * send upgrade bytes content
	 */
	public void sendDataRange(int index) {
		// The chunk index is 1-based: chunk n covers values (n - 1) * DATA_RANGE_SIZE up to n *
		// DATA_RANGE_SIZE. With a chunk size of 256 and a 600-value image, chunks 1 and 2 are full
		// and chunk 3 sends the 88-value tail. An empty image reports FILE_ERROR instead.
		int contentSize=packetContent.size();
		if (contentSize>0) {
			try {
				int start = (index-1)*DATA_RANGE_SIZE;
				int end;
				List<Short> data = null;
	            end = start + DATA_RANGE_SIZE; // 固件结束位置
	            // The strict comparison sends a chunk that ends exactly at the image end to the
	            // final branch, which also ends the upgrade.
	            if(end < contentSize) {
	            	data = packetContent.subList(start, end);
	            	setDataRange(data);
	            } else {
	                if(start < contentSize) {
	                    data = packetContent.subList(start, contentSize);
	    				// Pads the tail to a multiple of four: 90 remaining values give (4 - 2) %
	    				// 4 = 2 zeros, and 88 give (4 - 0) % 4 = 0. The subList is a view, so
	    				// these zeros are appended to packetContent itself.
	    				int zeroNum = (4 - (contentSize-start)%4)%4;
	    				for (int i = 0; i < zeroNum; i++) {
	    					data.add(Short.valueOf((short)0));
	    				}
	    				setDataRange(data);
	                }
	                // Reaching the end sets percent to 100 and clears isUpgrading. This also
	                // happens when start is already past the image, in which case nothing is sent.
	                percent = 100;
	    			GlobalConstant.isUpgrading = false;
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			DeviceImpl.upgradeListener.upgradeException(UpgradeListener.FILE_ERROR);
		}
	}
	
	/**
	 * Copies the chunk into an array, wraps it with OrderConstant.reqUpgradeN38 and queues the
	 * result on SendMsgQueue; a null or empty chunk queues nothing.
	 */
	private static void setDataRange(List<Short> data){
		if (data==null||data.isEmpty()) {
			return;
		}
		short[] dataRange = new short[data.size()];
    	for (int i = 0; i < data.size(); i++) {
			dataRange[i]=data.get(i);
		}
    	SendMsgQueue.insert(OrderConstant.reqUpgradeN38(dataRange));
	}

	
	private void updateProgress(){
		try {
			// The cast applies to PACKET_INDEX - 1, so the division is done in floating point and
			// counts the chunks before the current index. With PACKET_INDEX 3, a chunk size of 256
			// and 1000 values, the result is 512 / 1000 = 0.512, rounded half-up to 0.51, which
			// gives 51.
			double progress = (double)(OrderConstant.PACKET_INDEX-1)*DATA_RANGE_SIZE/packetContent.size();
			BigDecimal bg = new BigDecimal(progress);
			percent = (int)(bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()*100);
			// Caps the value, because the last chunk is usually partial and the count of chunks
			// before the index can then exceed the image length.
			if (percent>=100) {
				percent = 100;
			}
			DeviceImpl.upgradeListener.upgradePercent(percent);
			DeviceImpl.upgradeListener.isTimeout(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Acquisition of binary file length
	 * @return
	 */
	public short[] getFileBytesLen(){
		// Encodes the image length as big-endian bytes with no leading zero byte: 1000 is 0x3e8,
		// padded to "03e8" and split into {0x03, 0xE8}. The length includes the eight random
		// values and any zero padding that sendDataRange has already appended. Returns null when
		// no image is loaded.
		short[] fileBytes=null;
		if (packetContent!=null&&packetContent.size()>0) {
			try {
				String packetSize = Integer.toHexString(packetContent.size());
				int size = packetSize.length();
				if (size%2!=0) {
					packetSize="0"+packetSize;
				}
				fileBytes=new short[packetSize.length()/2];
				for (int i = 0; i < packetSize.length(); i+=2) {
					fileBytes[i/2]=Short.valueOf(packetSize.substring(i, i+2),16);
				}
				return fileBytes;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		return fileBytes;
	}
	
	/**
	 * read upgrade file bytes region
	 * @param fileName
	 * @return
	 */
	public boolean readFileData(String fileName){
		// Replaces packetContent with each file byte as an unsigned value from 0 to 255, then
		// appends eight random alphanumeric characters as their character codes. Returns true only
		// when reading finishes without an exception; a failure after the list is replaced leaves
		// it partly filled.
		boolean initialize=false;
		InputStream is=null;
		try{
			is = new FileInputStream(fileName);
			packetContent = new ArrayList<>();
			int tempbyte;
			while ((tempbyte=is.read()) != -1) {
				packetContent.add(Short.valueOf((short) (tempbyte&0xff)));
			}
			char[] cs = generateRandom(8).toCharArray();
			for (char c : cs) {
				// Parsing the char's hex text back in base 16 simply yields its character code:
				// 'a' gives "61", which is 97.
				packetContent.add(Short.valueOf(Integer.toHexString(c), 16));
			}
			is.close();
			initialize=true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return initialize;
	}
	
	// 签名信息
	private String mResult = "";

	/**
	 * Marker text that dataSigned looks for in the decoded upgrade stream.
	 */
	private final String signatureTag = "SIG_FMT_VER:N38";

	/**
	 * Result of the most recent dataSigned run, reset at its start.
	 */
	private boolean isSigned;

	/**
	 * Loads the image the same way as the file-name version, but from a stream the caller
	 * supplies, which is closed after a successful read.
	 */
	public boolean readFileData(InputStream is){
		boolean initialize=false;
		try{
			packetContent = new ArrayList<>();
			int tempbyte;
			while ((tempbyte=is.read()) != -1) {
				packetContent.add(Short.valueOf((short) (tempbyte&0xff)));
			}
			char[] cs = generateRandom(8).toCharArray();
			for (char c : cs) {
				packetContent.add(Short.valueOf(Integer.toHexString(c), 16));
			}
			is.close();
			initialize=true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return initialize;
	}

	/**
	 *
	 * 签名验证
	 * @param is
	 * @return
	 */
	public boolean dataSigned(InputStream is){
		// 每次校验重新开始，不沿用上一个文件的内容与结果
		mResult = "";
		isSigned = false;
		// Reads the stream into mResult as UTF-8 text, using a buffer sized by available(), and
		// reports signed only when the tag text occurs in it. If the tag is absent, indexOf
		// returns -1 and substring throws, so the catch reports FILE_ERROR and false is returned.
		// A null stream reports FILE_NOT_FOUND. The text stays in mResult for readVersion.
		try {
			if (is!=null) {
				int size = is.available();
				byte[] buffer = new byte[size];
				int count;
				while ((count = is.read(buffer))>0) {
					mResult = mResult+new String(buffer, 0, count, "utf-8");
				}

				if (mResult!=null) {
					String resultString = mResult.substring(
							mResult.indexOf(signatureTag),
							mResult.indexOf(signatureTag) + signatureTag.length());
					if (!signatureTag.equals(resultString)) {
						DeviceImpl.upgradeListener.upgradeException(UpgradeListener.FILE_ERROR);
						isSigned = false;
					}else{
						isSigned = true;
					}
				}
			}else{
				DeviceImpl.upgradeListener.upgradeException(UpgradeListener.FILE_NOT_FOUND);
			}
		} catch (Exception e) {
			DeviceImpl.upgradeListener.upgradeException(UpgradeListener.FILE_ERROR);
			e.printStackTrace();
		}
		return isSigned;
	}

	public String readVersion() {
		String version = null;
		if (mResult!=null) {
			// Returns the last 33 characters of the text kept by dataSigned, so it reflects the
			// stream checked most recently.
			version = mResult.substring(mResult.length()-33, mResult.length());
		}
		return version;
	}
	/**
	 * read the version info stored in the last 33 bytes of the file
	 *
	 * @param fileName
	 */
	@SuppressWarnings("resource")
	public String readVersion(String fileName) {

		// Seeks to 33 bytes before the end of the file and reads in 11-byte blocks, so three reads
		// cover the tail and the next read returns -1; each byte becomes one char. An IOException
		// is printed, and whatever was read up to that point is returned.
		StringBuffer version = new StringBuffer();
		RandomAccessFile randomFile = null;
		try {
			randomFile = new RandomAccessFile(fileName, "r");
			// 获得文件长度
			long fileLength = randomFile.length();
			int beginIndex = (int) (fileLength - 33);
			// move to the start of the version info
			randomFile.seek(beginIndex);
			byte[] bytes = new byte[11];
			while (randomFile.read(bytes) != -1) {
				for (byte b : bytes) {
					version.append((char) b);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(randomFile != null) {
				try {
					randomFile.close();
				} catch (IOException e) {
				}
			}
		}
		return version.toString();
	}

	/**
	 * 此字符串可以指定为任意长度
	 */
	public static final String allChar = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Picks each character uniformly from the 62 in allChar using a new java.util.Random;
	 * readFileData uses eight of these to end the image.
	 */
	public static String generateRandom(int length) {
		StringBuffer sb = new StringBuffer();
		Random rand = new Random();
		for (int i = 0; i < length; i++) {
			sb.append(allChar.charAt(rand.nextInt(allChar.length())));
		}
		return sb.toString();
	}

	/**
	 * Uses the same status mapping as respKeyDown but reports through keyDownWithOutKvcListener,
	 * and prints a console line for each case.
	 */
	private void respKeyWithoutKvcDown(short status) {
		switch (status) {
		case OrderConstant.SUCCESS_STATUS:
			DeviceImpl.keyDownWithOutKvcListener.injectKeyWithOutKvcResult(EventListener.SUCCESS);
			DeviceImpl.keyDownWithOutKvcListener.isTimeout(false);
			System.out.println("11111111111111SUCCESS_STATUS");
			break;
		case OrderConstant.KEY_LOST:
			DeviceImpl.keyDownWithOutKvcListener.injectKeyWithOutKvcResult(EventListener.KEY_LOST);
			DeviceImpl.keyDownWithOutKvcListener.isTimeout(false);
			System.out.println("11111111111111KEY_LOSTS");
			break;
		case OrderConstant.LOCK_STATUS:
			DeviceImpl.keyDownWithOutKvcListener.injectKeyWithOutKvcResult(EventListener.LOCKED);
			DeviceImpl.keyDownWithOutKvcListener.isTimeout(false);
			System.out.println("11111111111111LOCK_STATUS");
			break;
		default:
			DeviceImpl.keyDownWithOutKvcListener.injectKeyWithOutKvcResult(EventListener.FAIL);
			DeviceImpl.keyDownWithOutKvcListener.isTimeout(false);
			System.out.println("11111111111111defauut");
			break;
		}
	}
}
