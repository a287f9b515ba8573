/*
 * Exercises the admission rules of SendMsgQueue.insert on its static queue. Without a headset
 * nothing is queued, and before the customer check only the version query gets through. A code
 * already waiting is not queued twice, and at most 16 frames wait. The queue and flags are static,
 * so @Before sets a plugged, checked state and @After clears it for other test classes.
 */
package cn.welvimex.tech.api.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SendMsgQueueTest {

    @Before
    public void plugged() {
        SendMsgQueue.queue.clear();
        OrderConstant.PACKET_SEQUENCE = 0;
        GlobalConstant.hasHeadSet = true;
        GlobalConstant.checkCustomerPassed = true;
        GlobalConstant.isUpgrading = false;
    }

    @After
    public void unplugged() {
        SendMsgQueue.queue.clear();
        GlobalConstant.hasHeadSet = false;
        GlobalConstant.checkCustomerPassed = false;
    }

    @Test
    public void withoutHeadsetFrameIsDropped() {
        GlobalConstant.hasHeadSet = false;
        SendMsgQueue.insert(OrderConstant.queryDeviceVersion());
        assertTrue(SendMsgQueue.queue.isEmpty());
    }

    @Test
    public void beforeCustomerCheckOnlyVersionQueryIsQueued() {
        GlobalConstant.checkCustomerPassed = false;
        SendMsgQueue.insert(OrderConstant.deviceStateREQ());
        assertTrue(SendMsgQueue.queue.isEmpty());
        SendMsgQueue.insert(OrderConstant.queryDeviceVersion());
        assertEquals(1, SendMsgQueue.queue.size());
        // The sequence advances only for the frame that was queued.
        assertEquals(1, OrderConstant.PACKET_SEQUENCE);
    }

    @Test
    public void secondFrameWithWaitingCodeIsDropped() {
        SendMsgQueue.insert(OrderConstant.deviceStateREQ());
        SendMsgQueue.insert(OrderConstant.cardNOREQ());
        SendMsgQueue.insert(OrderConstant.deviceStateREQ());
        assertEquals(2, SendMsgQueue.queue.size());
        // Two frames were queued, so the sequence moved two steps; the dropped duplicate took
        // none.
        assertEquals(2, OrderConstant.PACKET_SEQUENCE);
    }

    @Test
    public void seventeenthWaitingFrameIsRefused() {
        for (int code = 0x40; code < 0x51; code++) {
            // 0x40 to 0x50 are 17 distinct codes; these hand-built frames have zero sequence,
            // length and CRC and are still queued up to the limit.
            SendMsgQueue.insert(new short[] {0xFE, 0, (short) code, 0, 0, 0});
        }
        assertEquals(16, SendMsgQueue.queue.size());
    }
}
