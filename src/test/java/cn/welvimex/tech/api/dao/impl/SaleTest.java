/*
 * Tests a card sale against StandInTerminal, which changes its sale state as requests arrive: 2
 * idle, 4 waiting for a card once a sale starts, 5 once swipe() gives a track, 6 once enterPin()
 * gives a PIN. Each test first connects, and most then start the sale of 12.50 for order
 * 20261216001. They then act as the cardholder through the terminal and read each result from a
 * DeviceImpl listener. Every expected value follows from what the terminal holds at that moment.
 */
package cn.welvimex.tech.api.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import cn.welvimex.tech.api.dao.EventListener;

import org.junit.Test;

public class SaleTest extends LinkTest {

    static final String PAN = "6225880112345678";
    /**
     * The terminal cuts the track at "=" to give the card number, so the card number is PAN.
     */
    static final String TRACK2 = PAN + "=29121010000000000";

    final Calls calls = new Calls();

    /** Connects and starts a sale of 12.50 for order 20261216001. */
    private void startSale() {
        connect();
        device.reqSwipeCardListener("20261216001", "12.50", "8F3A", 1, 1,
                calls.listener(EventListener.SwiperCardListener.class));
        // An active terminal answers the sale request with status 0 and then 1, and the test
        // expects 0 from swipeCard.
        assertEquals(0, calls.next("swipeCard"));
    }

    private Object deviceState() {
        device.queryDeviceStateListener(calls.listener(EventListener.DeviceStateListener.class));
        return calls.next("getDeviceState");
    }

    @Test
    public void inactiveTerminalRefusesTheSale() {
        connect();
        // An inactive terminal answers the sale request with 0x0F where an active one gives 1, and
        // keeps its state at idle.
        terminal.setActive(false);
        device.reqSwipeCardListener("20261216001", "12.50", "8F3A", 1, 1,
                calls.listener(EventListener.SwiperCardListener.class));
        assertEquals(-2, calls.next("swipeCard"));
    }

    @Test
    public void deviceStateFollowsTheSale() {
        startSale();
        // The terminal goes from state 4 to 5 to 6 here; the test expects the device to report
        // these as 1, 2 and 0.
        assertEquals(1, deviceState());
        terminal.swipe(TRACK2);
        assertEquals(2, deviceState());
        terminal.enterPin("1234");
        assertEquals(0, deviceState());
    }

    @Test
    public void cardNumberComesOnceACardIsSwiped() {
        startSale();
        device.getCardNOListener(calls.listener(EventListener.CardNOListener.class));
        // No track has been swiped yet, so the terminal answers status 1 and no card number comes.
        assertNull(calls.next("getCardNO"));
        terminal.swipe(TRACK2);
        device.getCardNOListener(calls.listener(EventListener.CardNOListener.class));
        assertEquals(PAN, calls.next("getCardNO"));
    }

    @Test
    public void trackDataIsTheTrackInHex() {
        startSale();
        terminal.swipe(TRACK2);
        device.getTrackDataListener(calls.listener(EventListener.TrackDataListener.class));
        StringBuilder hex = new StringBuilder();
        for (char c : TRACK2.toCharArray()) {
            // Each track character is at least 0x30, so it always gives two lowercase hex digits:
            // '6' gives "36" and '=' gives "3d".
            hex.append(Integer.toHexString(c));
        }
        assertEquals(hex.toString(), calls.next("getTrackData"));
    }

    @Test
    public void track2IsTheSwipedTrack() {
        startSale();
        terminal.swipe(TRACK2);
        device.getTrack2(calls.listener(EventListener.Track2Listener.class));
        assertEquals(TRACK2, calls.next("getTrack2"));
    }

    @Test
    public void clearedTrack2IsGone() {
        startSale();
        terminal.swipe(TRACK2);
        device.clearTrack2(calls.listener(EventListener.ClearTrack2Listener.class));
        // The terminal forgets the track but keeps the sale state.
        assertEquals(true, calls.next("isCleared"));
        device.getTrack2(calls.listener(EventListener.Track2Listener.class));
        assertEquals(false, calls.next("isTimeout"));
        // The read after clearing ends without a timeout and never calls getTrack2.
        assertEquals(0, calls.all("getTrack2").size());
    }

    @Test
    public void magHeadResetDropsTheCard() {
        startSale();
        terminal.swipe(TRACK2);
        // The reset drops both track and PIN and takes state 5 back to 4, waiting for a card
        // again.
        device.resetMagHeadListener(calls.listener(EventListener.MagHeadListener.class));
        assertEquals(true, calls.next("resetMagHeadResult"));
        device.getCardNOListener(calls.listener(EventListener.CardNOListener.class));
        assertNull(calls.next("getCardNO"));
    }

    @Test
    public void pinBlockIsIsoFormat0AndChangesWithThePin() {
        startSale();
        terminal.swipe(TRACK2);
        terminal.enterPin("1234");
        device.getPINBlock(calls.listener(EventListener.PINListener.class));
        // 041234FFFFFFFFFF XOR 0000588011234567
        assertEquals("04126C7FEEDCBA98", calls.next("getPin"));
        // The swiped track is still held, so a new PIN is accepted and the same PAN field gives a
        // different block.
        terminal.enterPin("9876");
        device.getPINBlock(calls.listener(EventListener.PINListener.class));
        assertNotEquals("04126C7FEEDCBA98", calls.next("getPin"));
    }

    @Test
    public void pinLengthIsStoredAndRead() {
        connect();
        device.setPinLength("46", calls.listener(EventListener.SetPinLenListener.class));
        assertEquals(true, calls.next("setPinLenResult"));
        // A length with 1, 2 or 3 in it is refused before it reaches the terminal.
        device.setPinLength("13", calls.listener(EventListener.SetPinLenListener.class));
        device.getPinLength(calls.listener(EventListener.GetPinLenListener.class));
        // The terminal still holds "46" because the refused "13" never replaced it.
        assertEquals("46", calls.next("getPinLen"));
    }

    @Test
    public void orderIdIsTheSalesOrder() {
        startSale();
        device.queryOrderIdListener(calls.listener(EventListener.OrderIdListener.class));
        // The terminal takes the order id from the sale request it heard, as a length byte
        // followed by its text.
        assertEquals("20261216001", calls.next("getOrderId"));
    }

    @Test
    public void orderAmountIsTheSalesAmount() {
        startSale();
        device.queryOrderAmountListener(calls.listener(EventListener.OrderAmountListener.class));
        // The terminal holds the text "12.50", and the device gives it back as the number 12.5.
        assertEquals(12.5, calls.next("getOrderAmount"));
    }
}
