/*
 * Checks how CardInfoController.handleMsg filters replies. A frame reaches DeviceImpl.snListener
 * only if both CRCs hold and its sequence and code match the ones GlobalConstant marks as awaited.
 * That state and the listener are static, so each test first sets them to a waiting serial request
 * with sequence 3 and code 0x88.
 */
package cn.welvimex.tech.api.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.welvimex.tech.api.constant.CRCUtil;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.Utils;
import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which a reply frame reaches its listener. */
@RunWith(RobolectricTestRunner.class)
public class CardInfoControllerTest {

    private final List<String> serials = new ArrayList<>();
    /**
     * JUnit builds a new instance for each test, so each test gets its own controller and an empty
     * serial list.
     */
    private final CardInfoController controller = new CardInfoController();

    @Before
    public void awaitSerialReply() {
        GlobalConstant.currentPacketSeq = 3;
        GlobalConstant.expectedInstruction = 0x88;
        // Cleared first so that the accepted reply can be seen to set it.
        GlobalConstant.responseSuccess = false;
        DeviceImpl.snListener = new EventListener.SnListener() {
            public void getSN(String sn) {
                serials.add(sn);
            }

            public void getSnTimeout(boolean timeout) {
            }
        };
    }

    private static short[] reply(int seq, int code, short... payload) {
        // Same layout as OrderConstant frames: the header with its CRC, then the payload with its
        // CRC.
        short[] head = CRCUtil.connectOrderCRC(new short[] {0xFE, (short) seq, (short) code, (short) payload.length});
        return Utils.connectArray(head, CRCUtil.connectOrderCRC(payload));
    }

    @Test
    public void expectedReplyReachesTheListener() {
        // The leading 0 is not passed on; the listener gets only the text after it.
        controller.handleMsg(reply(3, 0x88, (short) 0, (short) 'S', (short) 'N'));
        assertEquals(Collections.singletonList("SN"), serials);
        assertTrue(GlobalConstant.responseSuccess);
    }

    @Test
    public void replyWithBadPayloadCrcIsDropped() {
        short[] frame = reply(3, 0x88, (short) 0, (short) 'S', (short) 'N');
        // Flips the low bit of the last byte of the payload CRC.
        frame[frame.length - 1] ^= 1;
        controller.handleMsg(frame);
        assertEquals(0, serials.size());
    }

    @Test
    public void replyToAnotherSequenceOrCodeIsDropped() {
        controller.handleMsg(reply(4, 0x88, (short) 0, (short) 'S', (short) 'N'));
        // Wrong sequence, then wrong code: neither reply is delivered even though both frames are
        // well formed.
        controller.handleMsg(reply(3, 0x94, (short) 0, (short) 'S', (short) 'N'));
        assertEquals(0, serials.size());
    }
}
