/*
 * Encrypts and decrypts 8-byte blocks with single DES or triple DES in ECB mode without padding,
 * derives a 4-byte key check value (KVC), and renders ciphertext followed by a KVC as lowercase
 * hex. The key length picks the path: 24 bytes go to the JCE DESede cipher, while 16 and 8 bytes
 * go to ede_Des, which chains three single-DES passes. Because NoPadding is used, every input must
 * be a multiple of 8 bytes, or doFinal throws. Failures are printed and turned into a zero KVC or
 * an empty string rather than rethrown.
 */
package cn.welvimex.tech.api.constant;

import java.security.Key;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

public class DESede {

    /**
     * Zero-initialised 8-byte block that getEncrypted_KVC encrypts through obtainKvc to derive the
     * check value; its length of 8 makes the KVC loops copy 8 - 4 = 4 bytes.
     */
    static final byte[] data = new byte[8];

    /**
     * Three-key DESede decryption; crypt must be a multiple of 8 bytes because no padding is
     * removed or expected.
     */
    public static byte[] threeDecrypt(byte[] crypt, byte[] key) throws Exception {

        Key k = threeDesToKey(key);
        // 定义EDE算法
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, k);
        return cipher.doFinal(crypt);
    }

    /**
     * Mirror of threeDecrypt; data must already be block-aligned since NoPadding adds nothing.
     */
    public static byte[] threeEncrypt(byte[] data, byte[] key) throws Exception {

        Key k = threeDesToKey(key);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, k);
        return cipher.doFinal(data);
    }

    /**
     * DESedeKeySpec reads the first 24 bytes of key and throws InvalidKeyException if fewer are
     * supplied.
     */
    public static SecretKey threeDesToKey(byte[] key) throws Exception {

        KeySpec dks = new DESedeKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        return keyFactory.generateSecret(dks);
    }

    public static byte[] desDecrypt(byte[] crypt, byte[] key) throws Exception {

        Key k = desToKey(key);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, k);
        return cipher.doFinal(crypt);
    }

    public static byte[] desEncrypt(byte[] data, byte[] key) throws Exception {

        Key k = desToKey(key);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, k);
        return cipher.doFinal(data);
    }

    /**
     * DESKeySpec uses the first 8 bytes of key; a shorter array throws InvalidKeyException.
     */
    public static SecretKey desToKey(byte[] key) throws Exception {

        KeySpec dks = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        return keyFactory.generateSecret(dks);
    }

    /**
     * 获取密钥校验值KVC
     */
    public static short[] obtainKvc(String msg, byte[] data, boolean isHex) {

        // The four entries hold unsigned byte values 0–255 and stay zero if no branch below
        // succeeds.
        short[] kvc = new short[4];
        byte[] key = msg.getBytes();
        // In hex mode the key bytes come from Utils.convertASCIIByte instead of the string's
        // default-charset bytes.
        if (isHex)
            key = Utils.convertASCIIByte(msg);

        // The key byte count selects the cipher: 24 uses DESede directly, 16 uses two-key EDE, and
        // 8 uses EDE with the same half twice.
        if (key.length == 24) {
            try {
                byte[] crypt = threeEncrypt(data, key);
                // With an 8-byte input the bound is 8 - 4 = 4, so only the first four cipher bytes
                // form the KVC; & 0xff maps a signed byte such as -1 to 255.
                for (int i = 0; i < crypt.length - 4; i++) {
                    kvc[i] = (short) (crypt[i] & 0xff);
                }
                return kvc;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (key.length == 16) {
            // The 16-byte key is split into halves K1 = key[0..7] and K2 = key[8..15] for ede_Des.
            byte[] key1 = new byte[8];
            byte[] key2 = new byte[8];

            for (int i = 0; i < 8; i++) {
                key1[i] = key[i];
            }
            for (int i = 8, j = 0; i < 16; i++, j++) {
                key2[j] = key[i];
            }

            try {
                byte[] crypt = ede_Des(data, key1, key2);
                for (int i = 0; i < crypt.length - 4; i++) {
                    kvc[i] = (short) (crypt[i] & 0xff);
                }
                return kvc;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (key.length == 8) {
            byte[] key1 = new byte[8];

            for (int i = 0; i < 8; i++) {
                key1[i] = key[i];
            }
            try {
                // With both keys equal, the middle decrypt undoes the first encrypt, so the result
                // equals single DES under key1.
                byte[] crypt = ede_Des(data, key1, key1);
                for (int i = 0; i < crypt.length - 4; i++) {
                    kvc[i] = (short) (crypt[i] & 0xff);
                }
                return kvc;
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        // Reached after an exception or for any other key length, returning the all-zero array.
        return kvc;
    }


    /**
     * Computes E_K1(D_K2(E_K1(data))) from single-DES calls, the same result as DESede keyed with
     * K1, K2, K1.
     */
    private static byte[] ede_Des(byte[] data, byte[] key1, byte[] key2) throws Exception {

        return desEncrypt(desDecrypt(desEncrypt(data, key1), key2), key1);
    }

    /**
     * 加密数据并附加KVC
     */
    public static String obtainEncryptedData(String message, String key, boolean isHex) {


        byte[] keyData = key.getBytes();
        StringBuffer encryptMsgData = new StringBuffer();
        // In hex mode two characters encode one byte, so 48 hex characters count as length 24.
        int length = message.length();

        if (isHex) {
            length = message.length() / 2;
            keyData = Utils.convertASCIIByte(key);
        }

        // 24 units are split into three 8-byte blocks, each encrypted with threeEncrypt, so
        // keyData must hold at least 24 bytes.
        if (length == 24) {
            short[] encryptedData = new short[24];
            try {
                byte[] data1 = message.substring(0, 8).getBytes();
                byte[] data2 = message.substring(8, 16).getBytes();
                byte[] data3 = message.substring(16, 24).getBytes();

                if (isHex) {
                    // Hex blocks take 16 characters each to decode to 8 bytes.
                    data1 = Utils.convertASCIIByte(message.substring(0, 16));
                    data2 = Utils.convertASCIIByte(message.substring(16, 32));
                    data3 = Utils.convertASCIIByte(message.substring(32, 48));
                }

                byte[] crypt1 = threeEncrypt(data1, keyData);
                byte[] crypt2 = threeEncrypt(data2, keyData);
                byte[] crypt3 = threeEncrypt(data3, keyData);

                // The counters live outside the loops so their final values give offsets: block
                // two starts at i = 8, block three at i + j = 16.
                int i = 0, j = 0, k = 0;

                for (i = 0; i < crypt1.length; i++) {
                    encryptedData[i] = (short) (crypt1[i] & 0xff);

                }

                for (j = 0; j < crypt2.length; j++) {
                    encryptedData[i + j] = (short) (crypt2[j] & 0xff);
                }


                for (k = 0; k < crypt3.length; k++) {
                    encryptedData[i + j + k] = (short) (crypt3[k] & 0xff);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Returning here means no KVC is appended to a partial result.
                return "";
            }

            // Appends 24 bytes as 48 hex characters, then 8 KVC characters.
            getEncrypted_KVC(message, encryptMsgData, encryptedData, isHex);
        } else if (length == 16) {

            // 16 units become two blocks under two-key EDE, which needs keyData to hold at least
            // 16 bytes.
            short[] encryptedData = new short[16];
            try {
                byte[] data1 = message.substring(0, 8).getBytes();
                byte[] data2 = message.substring(8, 16).getBytes();

                if (isHex) {
                    data1 = Utils.convertASCIIByte(message.substring(0, 16));
                    data2 = Utils.convertASCIIByte(message.substring(16, 32));
                }

                byte[] key1 = new byte[8];
                byte[] key2 = new byte[8];

                for (int a = 0; a < 8; a++) {
                    key1[a] = keyData[a];
                }

                for (int b = 8, c = 0; b < 16; b++, c++) {
                    key2[c] = keyData[b];
                }


                byte[] crypt1 = ede_Des(data1, key1, key2);
                byte[] crypt2 = ede_Des(data2, key1, key2);

                int i = 0, j = 0;

                for (i = 0; i < crypt1.length; i++) {
                    encryptedData[i] = (short) (crypt1[i] & 0xff);

                }

                for (j = 0; j < crypt2.length; j++) {
                    encryptedData[i + j] = (short) (crypt2[j] & 0xff);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }

            getEncrypted_KVC(message, encryptMsgData, encryptedData, isHex);

        } else if (length == 8) {

            try {
                short[] encryptedData = new short[8];

                // In plain mode the whole message is used, so it must encode to exactly 8 bytes
                // for NoPadding.
                byte[] data = message.getBytes();

                if (isHex) {
                    data = Utils.convertASCIIByte(message.substring(0, 16));
                }

                // Passing keyData as both keys reduces EDE to single DES with its first 8 bytes.
                byte[] crypt = ede_Des(data, keyData, keyData);

                for (int i = 0; i < crypt.length; i++) {
                    encryptedData[i] = (short) (crypt[i] & 0xff);
                }

                getEncrypted_KVC(message, encryptMsgData, encryptedData, isHex);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Any other length, or the failure in the 8-unit branch, returns an empty string.
        return encryptMsgData.toString();
    }

    /**
     * 获取加密后的数据及KVC
     */
    private static void getEncrypted_KVC(String msg, StringBuffer encryptMsgData, short[] encryptedData, boolean isHex) {


        //data
        for (int i = 0; i < encryptedData.length; i++) {
            // Each value becomes two lowercase hex digits; for example, 10 gives "a", which is
            // padded to "0a".
            int x = encryptedData[i] & 0xff;
            String value = Integer.toHexString(x);
            if (x <= 0x0F) {
                value = "0" + value;
            }
            encryptMsgData.append(value);
        }

        //KVC total 4 bytes
        short[] kvc = obtainKvc(msg, data, isHex);

        // The KVC adds four more values, so 8 more characters follow the data hex.
        for (int i = 0; i < kvc.length; i++) {
            int x = kvc[i] & 0xff;
            String value = Integer.toHexString(x);
            if (x <= 0x0F) {
                value = "0" + value;
            }
            encryptMsgData.append(value);
        }
    }

}
