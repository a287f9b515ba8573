/*
 * Wraps the JDK Cipher in ECB mode without padding for single DES and triple DES, and builds on it
 * helpers that pick a cipher by input length. threeEncrypt/threeDecrypt and desEncrypt/desDecrypt
 * each build a key, initialise a fresh Cipher and run one doFinal, while ede_Des chains the
 * single-DES pair as encrypt-decrypt-encrypt. obtainKvc, obtainEncryptedData and
 * obtainEncryptedDataByMtek cut their input into 8-byte blocks, choose 3DES, two-key EDE or
 * one-key EDE by length, and return the cipher bytes as unsigned values in short arrays. No state
 * is kept between calls.
 */
package cn.welvimex.tech.api.constant;

import java.security.Key;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

/**
 * DES相关运算
 *
 */
public class DESUtil {

    /**
     * 3DES 解密
     *
     * @param encryptedData 已加密的数据
     * @param key 解密的密钥(24)
     * @return 解密后的数据
     * @throws Exception 解密失败
     */
    public static byte[] threeDecrypt(byte[] encryptedData, byte[] key) throws Exception {
        Key desKey = threeDesToKey(key);
        // NoPadding means encryptedData must be a multiple of 8 bytes long, or doFinal throws
        // IllegalBlockSizeException; ECB handles each 8-byte block on its own, so the output is as
        // long as the input.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, desKey);
        return cipher.doFinal(encryptedData);
    }

    /**
     * 3DES 加密
     *
     * @param data 需要被加密的数据
     * @param key 加密的密钥(24)
     * @return 加密后的数据
     * @throws Exception 加密失败
     */
    public static byte[] threeEncrypt(byte[] data, byte[] key) throws Exception {
        Key desKey = threeDesToKey(key);
        // Same block rule as threeDecrypt: data length must be a multiple of 8 and the ciphertext
        // has the same length.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, desKey);
        return cipher.doFinal(data);
    }

    /**
     * 生成3DES的密钥
     *
     * @param key 加密的密钥
     * @return 3DES密钥
     * @throws Exception 密钥无效
     */
    private static SecretKey threeDesToKey(byte key[]) throws Exception {
        // DESedeKeySpec reads the first 24 bytes of key and throws InvalidKeyException if fewer
        // are given; extra bytes are ignored.
        KeySpec keySpec = new DESedeKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        return keyFactory.generateSecret(keySpec);
    }

    /**
     * Single-DES counterpart of threeDecrypt, used by ede_Des for its middle step, with the same
     * multiple-of-8 input rule.
     */
    public static byte[] desDecrypt(byte[] encryptedData, byte[] key) throws Exception {
        Key desKey = desToKey(key);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, desKey);
        return cipher.doFinal(encryptedData);
    }

    public static byte[] desEncrypt(byte[] data, byte[] key) throws Exception {
        Key desKey = desToKey(key);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, desKey);
        return cipher.doFinal(data);
    }

    public static SecretKey desToKey(byte key[]) throws Exception {
        // DESKeySpec takes only the first 8 bytes of key, so a longer array yields a key from its
        // start; fewer than 8 bytes throws InvalidKeyException.
        KeySpec keySpec = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        return keyFactory.generateSecret(keySpec);
    }

    /**
     * Returns the first four bytes of data encrypted under the key spelled by message, as values 0
     * to 255. A 24-char message uses 3DES, 16 uses two-key EDE on its halves, 8 uses one-key EDE;
     * any other length leaves all four entries zero, and an exception leaves whatever was filled
     * before it.
     */
    public static short[] obtainKvc(String message, byte[] data) {
        short[] kvc = new short[4];
        // The lengths below are counted in chars, but the key bytes come from the platform default
        // charset, so non-ASCII characters give more bytes than chars.
        byte[] key = message.getBytes();
        if (message.length() == 24) {
            try {
                byte[] crypt = DESUtil.threeEncrypt(data, key);
                // With an 8-byte data block crypt has length 8, so the bound 8 - 4 = 4 fills
                // exactly kvc[0..3]; a ciphertext byte of -95 is stored as -95 & 0xFF = 161.
                for (int i = 0; i < crypt.length - 4; i++) {
                    kvc[i] = (short) (crypt[i] & 0XFF);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (message.length() == 16) {
            // key1 becomes the outer encrypt key and key2 the middle decrypt key of ede_Des.
            byte[] key1 = new byte[8];
            byte[] key2 = new byte[8];
            for (int i = 0; i < 8; i++) {
                key1[i] = key[i];
            }
            int k = 0;
            for (int j = 8; j < 16; j++) {
                key2[k++] = key[j];
            }
            try {
                byte[] crypt = ede_Des(data, key1, key2);
                for (int i = 0; i < crypt.length - 4; i++) {
                    kvc[i] = (short) (crypt[i] & 0XFF);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        else if (message.length() == 8) {
            byte[] key1 = new byte[8];
            for (int i = 0; i < 8; i++) {
                key1[i] = key[i];
            }

            try {
                // Passing one key twice makes the encrypt-decrypt-encrypt chain cancel to a single
                // DES encryption with key1.
                byte[] crypt = ede_Des(data, key1, key1);
                for (int i = 0; i < crypt.length - 4; i++) {
                    kvc[i] = (short) (crypt[i] & 0XFF);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        return kvc;
    }

    // 双倍长密钥的 加密-解密-加密 运算
    private static byte[] ede_Des(byte[] data, byte[] key1, byte[] key2) throws Exception {
        // Order matters: encrypt with key1, decrypt with key2, encrypt again with key1. Each step
        // is ECB without padding, so data must be a multiple of 8 bytes and the result keeps that
        // length.
        return desEncrypt(desDecrypt(desEncrypt(data, key1), key2), key1);
    }

    /**
     * Encrypts message under key in separate 8-character blocks and returns the joined ciphertext
     * as unsigned shorts; returns null when message is not 24, 16 or 8 chars long or when any step
     * throws.
     */
    public static short[] obtainEncryptedData(String message, byte[] key) {
        short[] encryptedData = null;
        try {
            if (message.length() == 24) {
                encryptedData = new short[24];

                byte[] data1 = message.substring(0, 8).getBytes();
                byte[] data2 = message.substring(8, 16).getBytes();
                byte[] data3 = message.substring(16, 24).getBytes();

                // Each 8-byte block is encrypted on its own with the full 24-byte key, so equal
                // plaintext blocks give equal ciphertext blocks.
                byte[] crypt1 = DESUtil.threeEncrypt(data1, key);
                byte[] crypt2 = DESUtil.threeEncrypt(data2, key);
                byte[] crypt3 = DESUtil.threeEncrypt(data3, key);

                // The counters are declared outside the loops so their final values act as
                // offsets: after the first loop i is 8, after the second j is 8, so crypt3 lands
                // at indexes 16 to 23.
                int i = 0, j = 0, k = 0;
                for (i = 0; i < crypt1.length; i++) {
                    encryptedData[i] = (short) (crypt1[i] & 0XFF);
                }
                for (j = 0; j < crypt2.length; j++) {
                    encryptedData[i + j] = (short) (crypt2[j] & 0XFF);
                }

                for (k = 0; k < crypt3.length; k++) {
                    encryptedData[i + j + k] = (short) (crypt3[k] & 0XFF);
                }
            }
            else if (message.length() == 16) {
                encryptedData = new short[16];

                byte[] data1 = message.substring(0, 8).getBytes();
                byte[] data2 = message.substring(8, 16).getBytes();
                // key must hold at least 16 bytes here; a shorter array throws
                // ArrayIndexOutOfBoundsException, which the catch turns into a null result.
                byte[] key1 = new byte[8];
                byte[] key2 = new byte[8];
                for (int i = 0; i < 8; i++) {
                    key1[i] = key[i];
                }
                int k = 0;
                for (int j = 8; j < 16; j++) {
                    key2[k++] = key[j];
                }
                byte[] crypt1 = ede_Des(data1, key1, key2);
                byte[] crypt2 = ede_Des(data2, key1, key2);
                int i = 0, j = 0;
                for (i = 0; i < crypt1.length; i++) {
                    encryptedData[i] = (short) (crypt1[i] & 0XFF);
                }
                for (j = 0; j < crypt2.length; j++) {
                    encryptedData[i + j] = (short) (crypt2[j] & 0XFF);
                }

            }
            else if (message.length() == 8) {
                encryptedData = new short[8];
                byte[] data = message.getBytes();
                // The whole key array goes in as both EDE keys; desToKey reads only its first 8
                // bytes and the chain reduces to single DES.
                byte[] crypt = ede_Des(data, key, key);
                int i = 0;
                for (i = 0; i < crypt.length; i++) {
                    encryptedData[i] = (short) (crypt[i] & 0XFF);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            encryptedData = null;
        }
        return encryptedData;
    }

    /**
     * Encrypts byte values held in shorts under the key spelled by mtek. 32 values use 3DES with
     * the first 24 key bytes, 24 values use two-key EDE with key bytes 0-7 and 8-15, and 16 values
     * use one-key EDE, meaning single DES, with bytes 0-7; other lengths or any exception return
     * null.
     */
    public static short[] obtainEncryptedDataByMtek(short[] message, String mtek) {
        short[] encryptMasterByMtek = null;
        byte[] mtekBytes = mtek.getBytes();
        try {
            if (message.length == 32) {
                encryptMasterByMtek = new short[32];

                byte[] data1 = new byte[8];
                byte[] data2 = new byte[8];
                byte[] data3 = new byte[8];
                byte[] data4 = new byte[8];
                int k = 0;
                for (int i = 0; i < 8; i++) {
                    // The cast keeps only the low 8 bits of each short, so 255 becomes byte -1,
                    // the reverse of the & 0xFF widening used on output.
                    data1[k++] = (byte) message[i];
                }
                k = 0;
                for (int i = 8; i < 16; i++) {
                    data2[k++] = (byte) message[i];
                }
                k = 0;
                for (int i = 16; i < 24; i++) {
                    data3[k++] = (byte) message[i];
                }
                k = 0;
                for (int i = 24; i < 32; i++) {
                    data4[k++] = (byte) message[i];
                }
                byte[] crypt1 = DESUtil.threeEncrypt(data1, mtekBytes);
                byte[] crypt2 = DESUtil.threeEncrypt(data2, mtekBytes);
                byte[] crypt3 = DESUtil.threeEncrypt(data3, mtekBytes);
                byte[] crypt4 = DESUtil.threeEncrypt(data4, mtekBytes);
                // Offsets build up from the finished counters: the four 8-byte ciphertext blocks
                // land at 0, 8, 16 and 24.
                int i = 0, j = 0, m = 0, n = 0;
                for (i = 0; i < crypt1.length; i++) {
                    encryptMasterByMtek[i] = (short) (crypt1[i] & 0XFF);
                }
                for (j = 0; j < crypt2.length; j++) {
                    encryptMasterByMtek[i + j] = (short) (crypt2[j] & 0XFF);
                }

                for (m = 0; m < crypt3.length; m++) {
                    encryptMasterByMtek[i + j + m] = (short) (crypt3[m] & 0XFF);
                }

                for (n = 0; n < crypt4.length; n++) {
                    encryptMasterByMtek[i + j + m + n] = (short) (crypt4[n] & 0XFF);
                }
            }
            else if (message.length == 24) {
                encryptMasterByMtek = new short[24];

                byte[] data1 = new byte[8];
                byte[] data2 = new byte[8];
                byte[] data3 = new byte[8];
                int k = 0;
                for (int i = 0; i < 8; i++) {
                    data1[k++] = (byte) message[i];
                }
                k = 0;
                for (int i = 8; i < 16; i++) {
                    data2[k++] = (byte) message[i];
                }
                k = 0;
                for (int i = 16; i < 24; i++) {
                    data3[k++] = (byte) message[i];
                }

                byte[] key1 = new byte[8];
                byte[] key2 = new byte[8];
                for (int i = 0; i < 8; i++) {
                    key1[i] = mtekBytes[i];
                }
                int j = 0;
                for (int i = 8; i < 16; i++) {
                    key2[j++] = mtekBytes[i];
                }
                byte[] crypt1 = ede_Des(data1, key1, key2);
                byte[] crypt2 = ede_Des(data2, key1, key2);
                byte[] crypt3 = ede_Des(data3, key1, key2);
                int i = 0, j1 = 0, m = 0;
                for (i = 0; i < crypt1.length; i++) {
                    encryptMasterByMtek[i] = (short) (crypt1[i] & 0XFF);
                }
                for (j1 = 0; j1 < crypt2.length; j1++) {
                    encryptMasterByMtek[i + j1] = (short) (crypt2[j1] & 0XFF);
                }

                for (m = 0; m < crypt3.length; m++) {
                    encryptMasterByMtek[i + j1 + m] = (short) (crypt3[m] & 0XFF);
                }

            }
            else if (message.length == 16) {
                encryptMasterByMtek = new short[16];

                byte[] data1 = new byte[8];
                byte[] data2 = new byte[8];
                int k = 0;
                for (int i = 0; i < 8; i++) {
                    data1[k++] = (byte) message[i];
                }
                k = 0;
                for (int i = 8; i < 16; i++) {
                    data2[k++] = (byte) message[i];
                }
                byte[] key = new byte[8];
                for (int i = 0; i < 8; i++) {
                    key[i] = mtekBytes[i];
                }
                // The same key in both slots gives each block one DES encryption with the first 8
                // mtek bytes.
                byte[] crypt1 = ede_Des(data1, key, key);
                byte[] crypt2 = ede_Des(data2, key, key);
                int i = 0, j1 = 0;
                for (i = 0; i < crypt1.length; i++) {
                    encryptMasterByMtek[i] = (short) (crypt1[i] & 0XFF);
                }
                for (j1 = 0; j1 < crypt2.length; j1++) {
                    encryptMasterByMtek[i + j1] = (short) (crypt2[j1] & 0XFF);
                }

            }
        }
        catch (Exception e) {

            e.printStackTrace();
            // Drops any partly filled array so a caller sees null for every failure.
            encryptMasterByMtek = null;
        }
        return encryptMasterByMtek;
    }

}
