/*
 * Pins down the pure conversion helpers: amounts to packed BCD of cents, characters and hex text
 * to value arrays, and the DES helpers in DESede and DESUtil, including what they return when a
 * key does not fit. Utils and ToolsUtil are used interchangeably for money2cBCD, so both are held
 * to the same rule.
 */
package cn.welvimex.tech.api.constant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class ConversionTest {

    @Test
    public void moneyBecomesPackedBcdOfCents() {
        // 3 becomes 300 cents, written as the eight BCD digits 00000300 in four values; 12.5
        // becomes 1250, so 00001250.
        assertArrayEquals(new short[] {0x00, 0x00, 0x03, 0x00}, Utils.money2cBCD("3"));
        assertArrayEquals(new short[] {0x00, 0x00, 0x12, 0x50}, ToolsUtil.money2cBCD("12.5"));
        // 123456789 cents needs nine digits, one more than four values can hold, so the result is
        // null.
        assertNull(Utils.money2cBCD("1234567.89"));
        // Further decimals are cut to cents; an amount of more than 8 digits does not fit.
        assertArrayEquals(new short[] {0x00, 0x00, 0x01, 0x23}, Utils.money2cBCD("1.2345"));
        assertArrayEquals(new short[] {0x00, 0x00, 0x12, 0x34}, ToolsUtil.money2cBCD("12.3456"));
        assertNull(Utils.money2cBCD("1234567"));
        assertNull(ToolsUtil.money2cBCD("1234567.8"));
    }

    @Test
    public void textAndHexConversions() {
        // Each char is narrowed to its low byte, so (char) 0x2F5 gives 0xF5.
        assertArrayEquals(new short[] {'A', '1', 0xF5}, Utils.BCD2ASC(new char[] {'A', '1', (char) 0x2F5}));
        // Each pair of hex digits, in either case, becomes one value.
        assertArrayEquals(new short[] {0x0A, 0xFF}, Utils.convertASCII("0aFF"));
        // An odd digit count is padded with a trailing 0 nibble: 123 becomes 0x12 0x30.
        assertArrayEquals(new short[] {0x12, 0x30}, ToolsUtil.stringToBCD("123"));
        assertArrayEquals(new short[] {1, 2, 3}, ToolsUtil.connectArray(new short[] {1}, new short[] {2, 3}));
    }

    @Test
    public void kvcIsTheFirstFourBytesOfZerosEncrypted() {
        byte[] zeros = new byte[8];
        // DES of eight zero bytes under the all-zero key is 8CA64DE9C1B123A7.
        assertArrayEquals(new short[] {0x8C, 0xA6, 0x4D, 0xE9}, DESede.obtainKvc("0000000000000000", zeros, true));
        // A double-length key with equal halves is single DES too.
        assertArrayEquals(new short[] {0x8C, 0xA6, 0x4D, 0xE9},
                DESede.obtainKvc("00000000000000000000000000000000", zeros, true));
    }

    @Test
    public void encryptedDataIsFollowedByItsKvc() {
        // The result is the lowercase hex of the encrypted block followed by the hex of its first
        // four bytes, its KVC.
        String result = DESede.obtainEncryptedData("0000000000000000", "0000000000000000", true);
        assertEquals("8ca64de9c1b123a7" + "8ca64de9", result);
    }

    @Test
    public void keysAreEncryptedUnderTheGivenKey() throws Exception {
        byte[] key24 = "0123456789ABCDEFFEDCBA98".getBytes();
        short[] sealed = DESUtil.obtainEncryptedData("KEYDATA1KEYDATA2KEYDATA3", key24);
        // Only the first 8-byte block is checked: triple DES under the same 24 bytes turns it back
        // into the first eight characters.
        assertArrayEquals("KEYDATA1".getBytes(), DESUtil.threeDecrypt(block(sealed, 0), key24));
        short[] message = new short[32];
        for (int i = 0; i < message.length; i++) {
            message[i] = (short) (i * 9);
        }
        sealed = DESUtil.obtainEncryptedDataByMtek(message, "0123456789ABCDEFFEDCBA98");
        assertArrayEquals(block(message, 0), DESUtil.threeDecrypt(block(sealed, 0), key24));
        // With an 8-character key the data is encrypted with single DES, and the second block
        // decrypts on its own, so the blocks are not chained.
        sealed = DESUtil.obtainEncryptedDataByMtek(Arrays.copyOf(message, 16), "MTEK-KEY");
        assertArrayEquals(block(message, 8), DESUtil.desDecrypt(block(sealed, 8), "MTEK-KEY".getBytes()));
    }

    @Test
    public void aKeyThatDoesNotFitGivesNoKeyMaterial() {
        // obtainEncryptedData refuses a 16-byte key and obtainEncryptedDataByMtek refuses a
        // 16-character key, both by returning null.
        assertNull(DESUtil.obtainEncryptedData("KEYDATA1KEYDATA2KEYDATA3", new byte[16]));
        assertNull(DESUtil.obtainEncryptedDataByMtek(new short[32], "0123456789ABCDEF"));
        String zeros = "000000000000000000000000000000000000000000000000";
        // Unlike the DESUtil calls above, DESede answers this refused pair with a string rather
        // than null.
        assertEquals("", DESede.obtainEncryptedData(zeros, zeros.substring(16), true));
    }

    /**
     * Narrows each short to a byte, keeping its low 8 bits, so eight values can be compared with
     * the byte arrays the decrypt calls return.
     */
    private static byte[] block(short[] values, int from) {
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) values[from + i];
        }
        return block;
    }
}
