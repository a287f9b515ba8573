/*
 * Fixes the frame layout OrderConstant builds. Each frame has a header FE, sequence, code and
 * length closed by a CRC, followed by any payload closed by its own CRC. PACKET_SEQUENCE is static
 * and read by every builder, so @Before resets it.
 */
package cn.welvimex.tech.api.constant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

public class FrameTest {

    @Before
    public void resetSequence() {
        OrderConstant.PACKET_SEQUENCE = 0;
    }

    @Test
    public void crcIsXmodemAndIsAppendedHighByteFirst() {
        short[] ascii = Utils.BCD2ASC("123456789".toCharArray());
        // 123456789 is the usual CRC check input; its XMODEM value 0x31C3 comes out as two values,
        // high byte first.
        assertArrayEquals(new short[] {0x31, 0xC3}, CRCUtil.getCRC16(ascii));
        assertArrayEquals(new short[] {0x01, 0x02, 0x13, 0x73}, CRCUtil.connectOrderCRC(new short[] {0x01, 0x02}));
    }

    @Test
    public void headerOnlyFrameCarriesSequenceCodeAndZeroLength() {
        OrderConstant.PACKET_SEQUENCE = 3;
        // The frame takes the sequence as it stands; building a frame does not advance it.
        short[] frame = OrderConstant.deviceStateREQ();
        assertEquals(6, frame.length);
        assertArrayEquals(CRCUtil.connectOrderCRC(new short[] {0xFE, 3, 0x0A, 0}), frame);
    }

    @Test
    public void payloadFollowsHeaderWithItsOwnCrc() {
        short[] frame = OrderConstant.requestSetTimeOut(new short[] {30});
        short[] head = CRCUtil.connectOrderCRC(new short[] {0xFE, 0, 0x17, 1});
        assertArrayEquals(Utils.connectArray(head, CRCUtil.connectOrderCRC(new short[] {30})), frame);
    }

    @Test
    public void longPayloadPutsItsHighLengthBitsInTheSequenceNibble() {
        OrderConstant.PACKET_SEQUENCE = 5;
        short[] frame = OrderConstant.writeData(new short[300]);
        // 300 is 0x12C: the low byte 0x2C (44) fills the length field and the high bit 1 goes into
        // the upper nibble of the sequence byte, so sequence 5 becomes 0x15.
        assertEquals(0x15, frame[1]);
        assertEquals(44, frame[3]);
        // Header with its CRC, then 300 payload values, then the payload CRC.
        assertEquals(6 + 300 + 2, frame.length);
    }

    @Test
    public void sequenceIsMaskedToFourBits() {
        OrderConstant.PACKET_SEQUENCE = 0x13;
        // 0x13 is masked to 3, and the masked value is written back to PACKET_SEQUENCE.
        assertEquals(3, OrderConstant.queryDeviceVersion()[1]);
        assertEquals(3, OrderConstant.PACKET_SEQUENCE);
    }

    @Test
    public void retransportTimeGrowsWithTheFrame() {
        assertEquals(1560, OrderConstant.reTransportTime(new short[0]));
        // 88 more values add 200 ms, about the time their 880 bits take at 4410 bit/s.
        assertEquals(1760, OrderConstant.reTransportTime(new short[88]));
        // A null frame gets a flat 500 ms.
        assertEquals(500, OrderConstant.reTransportTime(null));
    }

    @Test
    public void requestOrderKnowsOnlyConnectAndSerial() {
        assertEquals(1, OrderConstant.requestOrder((short) 1)[2]);
        assertEquals(8, OrderConstant.requestOrder((short) 8)[2]);
        // Any other order value gives null rather than a frame.
        assertNull(OrderConstant.requestOrder((short) 2));
    }
}
