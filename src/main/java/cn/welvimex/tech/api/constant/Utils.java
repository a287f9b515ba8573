package cn.welvimex.tech.api.constant;

import android.content.Context;
import android.media.AudioManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 程序用到的工具类
 */
public class Utils{
    /**
     * 随机字符的取值范围
     */
    public static final String allChar = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * 生成随机字符串
     * @param length length
     * @return String
     */
	public static String generateRandom(int length){
		StringBuffer sb = new StringBuffer();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			sb.append(allChar.charAt(random.nextInt(allChar.length())));
		}
		return sb.toString();
	}

    /**
     * 设置最大音量
     * @param context context
     */
    public static void setMaxVolume(Context context) {
		 final AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		 int id = 100;
 	     // Flag 0 sets the volume without showing the volume panel.
 	     mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, id, 0);
 	     
	}

    /**
     * 把媒体音量设为当前的系统音量
     * @param context context
     */
    public static void setCurrentVOlume(Context context) {
		final AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		 //当前的系统音量
		int id = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		// The system index is scaled to the music stream's range, so both stand at the same share.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, id * mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
				/ mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
	}

    /**
     * 把信息写入文件
     * @param fileName fileName
     * @param message message
     */
    public static void writeFileSdcard(String fileName,String message){
		try (FileOutputStream fout = new FileOutputStream(fileName)) {
			// Without append mode, an existing file is overwritten. getBytes uses the platform
			// default charset.
			byte [] bytes = message.getBytes();
			fout.write(bytes);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * 获取CPU最大频率(MHz)
     * @return freq
     */
    public static int getMaxCpuFreq(){
		String result = "";
		int freq = 0;
		try{
			String[] arrs = {"/system/bin/cat","/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
			ProcessBuilder pb = new ProcessBuilder(arrs);
			Process process = pb.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[24];
			while(in.read(re) != -1){
				// When a read is short, the rest of the 24-byte buffer is NUL characters, and
				// trim() removes them before parsing.
				result = result + new String(re);
			}
			in.close();
			if(!"".equals(result)){
				// The value is in kHz; dividing by 1000 gives MHz, so 1800000 becomes 1800. Empty
				// output or an IOException returns 0.
				freq =  Integer.parseInt(result.trim())/1000;
			  }
			}
		catch (IOException ex) {
			ex.printStackTrace();
				}
			return freq;
	}

    /**
     * 拼接两个short数组
     * @param pre pre
     * @param current current
     * @return temp
     */
    public static short[] connectArray(short[] pre,short[] current){
		short[] temp = new short[pre.length + current.length];
		int i=0;
		for(i = 0;i<pre.length;i++){
			temp[i] = pre[i];
		}
		// After the first loop i equals pre.length, so current starts right after pre.
		for(int j=0;j<current.length;j++){
			temp[i+j] = current[j];
		}
		return temp;
	}

    public static final char BToA[] = "0123456789abcdef".toCharArray();

    /**
     * 根据BYTE数组，生成ASC码的字符串
     * @param chars chars
     * @return orders
     */
    public static short[] BCD2ASC(char[] chars){
		short[] orders = new short[chars.length];
		for(int i = 0; i< chars.length; i++){
			StringBuffer temp = new StringBuffer();
			int h = (chars[i] & 0xf0)>>>4;
			int l = chars[i] & 0x0f;
			temp.append(BToA[h]).append(BToA[l]);
			// The result always equals the low byte of chars[i]; for example 0x2F5 gives 0xF5,
			// which is 245.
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
		byte[] datas = new byte[s.length() / 2];
		for (int i = 0; i < s.length(); i += 2) {
			// Masking with 0xff maps pairs 80 to ff to negative bytes; "80" becomes -128.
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
	public static short[] convertASCII(String s) {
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
			// Input longer than 9 characters, or more than 8 digits, returns null. The amount is
			// brought to two decimals, the dot is removed and it is left-padded to 8 digits. Each
			// digit pair is then parsed as hex, so the digits become packed BCD: "3" becomes "3.00",
			// then "00000300", then {0x00, 0x00, 0x03, 0x00}.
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
							money = money.subSequence(0, money.indexOf(".") + 3)
									.toString();
						}
					} else {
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
	 * @param orderInfo 交易信息
	 * @return short[]
	 */
	public static short[] orderInfo2cBCD(String orderInfo,String fillChar) {
		StringBuffer sb = new StringBuffer();
		sb.append(orderInfo);
		// Pads on the right with fillChar until there are 16 characters, which is 8 shorts. Longer
		// input is not cut.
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
	 * @param s 仅是字母或数字的字符串
	 *          统一补“0”，按8位一组的整数倍。
	 *          系统返回的密码控件字符串只有0-9,a-f,A-F
	 * @return short[]
	 */
	public static short[] encryptSources(String s) {
		StringBuffer sb = new StringBuffer();
		sb.append(s);
		try {
			int len = s.length();
			// This always appends 1 to 8 zeros. A length of 6 gets 2, but a length of 8 gets a
			// full extra 8, giving 16 characters and 8 shorts.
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
			// Any pair that is not hex makes the method return null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 用'|'连接两个数组
	 * @param pre pre
	 * @param current current
	 * @return temp
	 */
	public static short[] connectBySignal(short[] pre,short[] current){
		short signal = (short) '|';
		short[] temp = null;
		if(pre != null && current != null){
			 // The extra slot holds '|' (124) between the arrays. If either is null, the result is
			 // null. {5} and {6,7} give {5,124,6,7}.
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

	/**
	 * 判断字符串是否全为数字
	 * @param str str
	 * @return boolean
	 */
	 public static boolean isNumeric(String str){
		   // The "*" accepts zero digits, so the empty string returns true.
		   Pattern pattern = Pattern.compile("[0-9]*");
		   Matcher isNum = pattern.matcher(str);
		   if( !isNum.matches() ){
		       return false; 
		   } 
		   return true; 
		}  
}
