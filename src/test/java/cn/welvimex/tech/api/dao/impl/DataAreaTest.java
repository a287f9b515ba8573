/*
 * Writes to and reads from the terminal's data area and config area through DeviceImpl, checking
 * round trips and where each area ends. The data area takes addresses up to 0x12B, which is 300
 * bytes. The last writable config address is 0x7FFE. A write past the end gives -1, and a read
 * past it gives -1 with no data.
 */
package cn.welvimex.tech.api.dao.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.welvimex.tech.api.dao.EventListener;

import java.util.Arrays;

import org.junit.Test;

public class DataAreaTest extends LinkTest {

    final Calls calls = new Calls();

    /**
     * Writes the hex text, expects the listener to report length bytes written, then reads the
     * same length back and returns both readData arguments, the count and the hex text.
     */
    private Object[] writeThenRead(int address, String hex, int length) {
        device.writeDataToTerminal(address, hex, calls.listener(EventListener.WriteDataListener.class));
        assertEquals(length, calls.next("writeBytes"));
        device.readDataFromTerminal(address, length, calls.listener(EventListener.ReadDataListener.class));
        return calls.nextArgs("readData");
    }

    @Test
    public void dataReadsBackWhatWasWritten() {
        connect();
        StringBuilder whole = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            // 600 hex digits make 300 bytes of varied values; %02X writes uppercase, and the reply
            // is uppercased before the comparison.
            whole.append(String.format("%02X", (i * 7) & 0xff));
        }
        // 300 bytes each way: the frames carry the high length bits in the sequence byte.
        Object[] read = writeThenRead(0, whole.toString(), 300);
        assertEquals(300, read[0]);
        assertEquals(whole.toString(), ((String) read[1]).toUpperCase());
        // Five hex digits take three bytes and read back as the same five digits.
        read = writeThenRead(0x100, "ABCDE", 3);
        assertEquals("ABCDE", ((String) read[1]).toUpperCase());
    }

    @Test
    public void dataAddressPastTheAreaIsRefused() {
        connect();
        // 0x12C is 300, one past the last data address.
        device.writeDataToTerminal(0x12C, "AB", calls.listener(EventListener.WriteDataListener.class));
        assertEquals(-1, calls.next("writeBytes"));
        // A write that would run past the area is refused and not sent; the next one that fits is.
        device.writeDataToTerminal(0x12A, "ABCDEF", calls.listener(EventListener.WriteDataListener.class));
        assertEquals(-1, calls.next("writeBytes"));
        // 0x12A is 298; two bytes end at 299, the last address, and fit, while three did not.
        device.writeDataToTerminal(0x12A, "ABCD", calls.listener(EventListener.WriteDataListener.class));
        assertEquals(2, calls.next("writeBytes"));
        device.readDataFromTerminal(0x12C, 1, calls.listener(EventListener.ReadDataListener.class));
        // A refused read gives the count -1 and null data.
        assertEquals(Arrays.asList(-1, null), Arrays.asList(calls.nextArgs("readData")));
    }

    @Test
    public void configsReadBackWhatWasWritten() {
        connect();
        short[] configs = {0x9F, 0x1A, 0x02, 0x01, 0x56};
        device.writeConfigs(0x7000, configs, calls.listener(EventListener.PosWriteConfigs.class));
        assertEquals(5, calls.next("writeConfigs"));
        device.readConfigs(0x7000, 5, calls.listener(EventListener.PosReadConfigs.class));
        Object[] read = calls.nextArgs("readConfigs");
        assertEquals(5, read[0]);
        assertArrayEquals(configs, (short[]) read[1]);
    }

    @Test
    public void configAddressPastTheAreaIsRefused() {
        connect();
        // 0x7FFF is refused even for a single value, and two values starting at 0x7FFE would reach
        // it.
        device.writeConfigs(0x7FFF, new short[] {1}, calls.listener(EventListener.PosWriteConfigs.class));
        assertEquals(-1, calls.next("writeConfigs"));
        device.writeConfigs(0x7FFE, new short[] {1, 2}, calls.listener(EventListener.PosWriteConfigs.class));
        assertEquals(-1, calls.next("writeConfigs"));
        device.writeConfigs(0x7FFE, new short[] {1}, calls.listener(EventListener.PosWriteConfigs.class));
        assertEquals(1, calls.next("writeConfigs"));
        device.readConfigs(0x7FFF, 1, calls.listener(EventListener.PosReadConfigs.class));
        Object[] read = calls.nextArgs("readConfigs");
        assertEquals(-1, read[0]);
        assertNull(read[1]);
    }
}
