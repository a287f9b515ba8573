package cn.welvimex.tech.api.constant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConversionTest {

    @Test
    public void moneyBecomesPackedBcdOfCents() {
        assertArrayEquals(new short[] {0x00, 0x00, 0x03, 0x00}, Utils.money2cBCD("3"));
        assertArrayEquals(new short[] {0x00, 0x00, 0x12, 0x50}, ToolsUtil.money2cBCD("12.5"));
        assertNull(Utils.money2cBCD("1234567.89"));
    }

    @Test
    public void textAndHexConversions() {
        assertArrayEquals(new short[] {'A', '1', 0xF5}, Utils.BCD2ASC(new char[] {'A', '1', (char) 0x2F5}));
        assertArrayEquals(new short[] {0x0A, 0xFF}, Utils.convertASCII("0aFF"));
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
        String result = DESede.obtainEncryptedData("0000000000000000", "0000000000000000", true);
        assertEquals("8ca64de9c1b123a7" + "8ca64de9", result);
    }
}
