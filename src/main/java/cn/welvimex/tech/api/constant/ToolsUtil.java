/*
 * Static helpers that mostly turn strings of hex or decimal digits into short arrays, two
 * characters per element, so each element holds one byte value from 0 to 255. Other helpers join
 * short arrays, make random strings, set the music volume, write a string to a file and read the
 * CPU's top frequency. The methods share no mutable state, only the two constant character tables.
 */
package cn.welvimex.tech.api.constant;

import android.content.Context;
import android.media.AudioManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolsUtil{
	
	/** 随机字符的取值范围 */
	public static final String allChar = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** 生成指定长度的随机字符串 */
	public static String generateRandom(int length){
		StringBuffer sb = new StringBuffer();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			// Each character is picked at random from the 36 in allChar; a length of 0 or less
			// gives an empty string.
			sb.append(allChar.charAt(random.nextInt(allChar.length())));
		}
		return sb.toString();
	}
	
	public static void setMaxVolume(Context context) {
		 final AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		 int id = 100;
		 
 	     // Index 100 is passed as is to the music stream, and flag 0 shows no volume UI.
 	     mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, id, 0);
 	     
	}
	
	public static void setCurrentVOlume(Context context) {
		final AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		 //当前的系统音量
		int id = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		// The index is rescaled to the music stream's range, so both streams stand at the same share.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, id * mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
				/ mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
	}
	
	public static void writeFileSdcard(String fileName,String message){
		try (FileOutputStream fout = new FileOutputStream(fileName)) {
			// getBytes uses the platform default charset, so the bytes written depend on the
			// device.
			byte [] bytes = message.getBytes();
			fout.write(bytes);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static int getMaxCpuFreq(){
		String result = "";
		int freq = 0;
		try{
			// The file gives kHz, and dividing by 1000 yields MHz: 1800000 becomes 1800. If the
			// process cannot start or be read, 0 is returned; a NumberFormatException from parsing
			// is not caught here.
			String[] arrs = {"/system/bin/cat","/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
			ProcessBuilder pb = new ProcessBuilder(arrs);
			Process process = pb.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[24];
			while(in.read(re) != -1){
				result = result + new String(re);
			}
			in.close();
			if(!"".equals(result)){
				freq =  Integer.parseInt(result.trim())/1000;
			  }
			}
		catch (IOException ex) {
			ex.printStackTrace();
				}
			return freq;
	}
	
	public static short[] connectArray(short[] pre,short[] current){
		// The result holds all of pre, then all of current; a null argument throws
		// NullPointerException.
		short[] temp = new short[pre.length + current.length];
		int i=0;
		for(i = 0;i<pre.length;i++){
			temp[i] = pre[i];
		}
		for(int j=0;j<current.length;j++){
			temp[i+j] = current[j];
		}
		return temp;
	}
	
	public static final char BToA[] = "0123456789abcdef".toCharArray();

	//根据BYTE数组，生成ASC码的字符串
	public static short[] BCD2ASC(char[] chars){
		short[] orders = new short[chars.length];
		for(int i = 0; i< chars.length; i++){
			StringBuffer temp = new StringBuffer();
			// Each char's low 8 bits are split into two nibbles, written as two hex digits and
			// parsed back, so the element equals chars[i] & 0xff: 'A' (0x41) gives 65. Any higher
			// bits are dropped.
			int h = (chars[i] & 0xf0)>>>4;
			int l = chars[i] & 0x0f;
			temp.append(BToA[h]).append(BToA[l]);
			orders[i] = Short.valueOf(temp.toString(),16);
		}
		return orders;	
	}
	
	/**
	 * 把指定ASCII格式的字符串数据，还原成打包时的格式
	 *
	 * @param s String
	 * @return byte[]
	 */
	public static byte[] convertASCIIByte(String s) {
		// Expects an even count of hex digits, since each step reads two characters: "7F0A" gives
		// {0x7F, 0x0A}.
		byte[] datas = new byte[s.length() / 2];

		for (int i = 0; i < s.length(); i += 2) {
			datas[i / 2] = (byte) (Short.valueOf(
					s.substring(i, i + 2), 16).shortValue() & 0xff);
		}
		return datas;
	}
	
	/**
	 * 指定字符串，把每位压缩成对应16进制数
	 *
	 * @param s 要转换的字符串
	 * @return 转换后的指定字符串，short数组
	 */
	public static short[] hexStr2ByteArr(String s) {
		// Same pairing as convertASCIIByte but keeps values 0 to 255 as shorts: "FF01" gives {255,
		// 1}.
		short[] datas = new short[s.length() / 2];
		for (int i = 0; i < s.length(); i = i + 2) {
			datas[i / 2] = Short.valueOf(s.substring(i, i + 2),
					16);
		}
		return datas;
	}
	
	/**
	 * 把金额转换为商户接口指定的扣款金额格式
	 *
	 * @param money 交易金额
	 * @return short[]
	 */
	public static short[] money2cBCD(String money) {
		short[] mshort = null;
		try {
			// Input longer than 9 characters, or more than 8 digits, returns null. The amount is set
			// to two decimals, the dot is dropped and it is left-padded to 8 digits. Each digit pair
			// is then read as hex, giving packed BCD: "12.5" becomes "00001250", then {0x00, 0x00,
			// 0x12, 0x50}.
			if (money.length() > 9) {
				System.out.println("input exception !");
				return null;
			} else {
				StringBuffer sb = new StringBuffer();
				String[] splitStr = money.split("\\.");
				if (!money.contains(".")) {
					money += ".00";
				} else {
					if (splitStr.length > 1) {
						if (splitStr[1].length() == 0) {
							money += "00";
						} else if (splitStr[1].length() == 1) {
							money += "0";
						} else if (splitStr[1].length() > 2) {
							// Decimals past two are cut, not rounded: "12.345" becomes "12.34".
							money = money.subSequence(0, money.indexOf(".") + 3)
									.toString();
						}
					} else {
						// A trailing dot such as "12." splits into one part, so "00" is appended
						// to give "12.00".
						money += "00";
					}
				}
				money = money.replace(".", "");
				if (money.length() > 8) {
					return null;
				}
				if (money.length() < 8) {
					int temp = 8 - money.length();
					for (int i = 0; i < temp; i++) {
						sb.append(0);
					}
				}
				sb.append(money);

				money = sb.toString();
				// If a pair is not hex, the exception is caught below and null is returned.
				mshort = new short[money.length() / 2];
				for (int i = 0; i < money.length(); i = i + 2) {
					String t = money.substring(i, i + 2);
					int a = Integer.parseInt(t, 16);
					mshort[i / 2] = (short) a;
				}
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
			mshort = null;
		}
		return mshort;
	}
	
	/**
	 * 把13：23格式的信息转换成cBCD的格式
	 *
	 * @param orderInfo
	 * @return short[]
	 */
	public static short[] stringToBCD(String orderInfo) {
		StringBuffer sb = new StringBuffer();
		sb.append(orderInfo);
		// An odd length gets one trailing "0": "123" becomes "1230", then {0x12, 0x30}.
		if(orderInfo.length()%2 !=0){
			sb.append("0");
		}
		orderInfo = sb.toString();
		short[] mshort = new short[orderInfo.length() / 2];
		for (int i = 0; i < orderInfo.length(); i = i + 2) {
			String t = orderInfo.substring(i, i + 2);
			int a = Integer.parseInt(t, 16);
			mshort[i / 2] = (short) a;
		}
		return mshort;
	}
	
	/**
	 * 把13：23格式的信息转换成cBCD的格式
	 *
	 * @param orderInfo
	 * @return short[]
	 */
	public static short[] orderInfo2cBCD(String orderInfo,String fillChar) {
		StringBuffer sb = new StringBuffer();
		sb.append(orderInfo);
		// Input shorter than 16 characters is padded on the right with fillChar once per missing
		// character; longer input is kept whole. "1323" with "F" becomes "1323FFFFFFFFFFFF", which
		// gives 8 shorts.
		if(orderInfo.length() < 16){
			int temp = 16 - orderInfo.length();
			for(int i = 0;i<temp;i++){
				sb.append(fillChar);
			}
		}
		orderInfo = sb.toString();
		short[] mshort = new short[orderInfo.length() / 2];
		for (int i = 0; i < orderInfo.length(); i = i + 2) {
			String t = orderInfo.substring(i, i + 2);
			int a = Integer.parseInt(t, 16);
			mshort[i / 2] = (short) a;
		}
		return mshort;
	}
	
	/**
	 * 加密数据时转换短类型的数据
	 *
	 * @param s 仅是字母或数字的字符串。 统一补“0”，按8位一组的整数倍。 系统返回的密码控件字符串只有0-9,a-f,A-F
	 * @return short[]
	 */
	public static short[] encryptSources(String s) {
		StringBuffer sb = new StringBuffer();
		sb.append(s);
		try {
			int len = s.length();
			// fillNum runs from 1 to 8, so a length already a multiple of 8 still gets 8 zeros.
			// "ABC" becomes "ABC00000", which gives {0xAB, 0xC0, 0x00, 0x00}.
			int fillNum = 8 - len % 8;
			for (int i = 0; i < fillNum; i++) {
				sb.append("0");
			}

			short[] datas = new short[sb.length() / 2];
			for (int i = 0; i < sb.length(); i = i + 2) {
				datas[i / 2] = Short.valueOf(
						sb.toString().substring(i, i + 2), 16);
			}
			return datas;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static short[] connectBySignal(short[] pre,short[] current){
		// The separator '|' has the value 0x7C. {1, 2} and {3} give {1, 2, 0x7C, 3}; if either
		// array is null, null is returned.
		short signal = (short) '|';
		short[] temp = null;
		if(pre != null && current != null){
			 temp = new short[pre.length + current.length + 1];
				int i=0;
				for(i = 0;i<pre.length;i++){
					temp[i] = pre[i];
				}
				temp[i] = signal;
				i++;
				for(int j=0;j<current.length;j++){
					temp[i + j] = current[j];
				}
			} 		
		return temp;
	}
	
	 public static boolean isNumeric(String str){ 
		   // matches() needs the whole string to fit "[0-9]*", so only ASCII digits pass and an
		   // empty string returns true.
		   Pattern pattern = Pattern.compile("[0-9]*"); 
		   Matcher isNum = pattern.matcher(str);
		   if( !isNum.matches() ){
		       return false; 
		   } 
		   return true; 
		}  
}
