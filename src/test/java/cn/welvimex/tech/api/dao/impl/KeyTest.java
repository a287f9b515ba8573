/*
 * Checks key handling on the terminal through DeviceImpl: injecting master and working keys,
 * asking whether a slot holds a key and for its KVC, clearing all keys, and the three MAC calls.
 * Most tests start from connectWithKeys, which puts a master key in slot 1 and a MAC key under it,
 * because the MAC calls need that key. Expected KVCs are computed locally with DESede rather than
 * written out.
 */
package cn.welvimex.tech.api.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import cn.welvimex.tech.api.constant.DESede;
import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.EventListener;

import java.util.Arrays;

import org.junit.Test;

public class KeyTest extends LinkTest {

    /**
     * 32 hex digits, a double-length key.
     */
    static final String MASTER = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * 16 hex digits, a single-length key.
     */
    static final String MAC = "1122334455667788";
    /**
     * 300 bytes as hex, long enough that the MAC calls send it in more than one chunk.
     */
    static final String LONG_DATA = String.join("", java.util.Collections.nCopies(300, "A5"));

    /**
     * Shared by every call in a test; next() takes the answers by method name in order.
     */
    final Calls calls = new Calls();

    /** Connects and injects the master key at index 1, then the MAC key at index 1. */
    private void connectWithKeys() {
        connect();
        // A separate recorder keeps the setup answers out of the test's own calls.
        Calls setup = new Calls();
        device.injectMasterKey(MASTER, 1, true, setup.listener(EventListener.KeyListener.class));
        assertEquals(0, setup.next("injectKeyResult"));
        // The MAC key goes in under the master key just placed in slot 1; 0 is the result these
        // tests treat as success.
        device.injectKeyListener(DeviceDao.MASTER_KEY, 1, DeviceDao.MAC_KEY, 1, MAC,
                setup.listener(EventListener.KeyListener.class));
        assertEquals(0, setup.next("injectKeyResult"));
    }

    private static String kvcHex(String key) {
        StringBuilder sb = new StringBuilder();
        // KVC of the key over eight zero data bytes, written as lowercase hex to match what getKVC
        // returns.
        for (short value : DESede.obtainKvc(key, new byte[8], true)) {
            sb.append(String.format("%02x", value));
        }
        return sb.toString();
    }

    @Test
    public void masterKeyWithItsKvcIsAccepted() {
        connect();
        device.injectMasterKey(MASTER, 2, true, calls.listener(EventListener.KeyListener.class));
        assertEquals(0, calls.next("injectKeyResult"));
    }

    @Test
    public void injectedKeyIsHeldWithItsKvc() {
        connectWithKeys();
        device.queryKeyStateListener(DeviceDao.MAC_KEY, 1, calls.listener(EventListener.KeyStateListener.class));
        assertEquals(Arrays.asList(DeviceDao.MAC_KEY, 1, true), Arrays.asList(calls.nextArgs("isKeyExist")));
        device.getKeyKVCListener(DeviceDao.MAC_KEY, 1, calls.listener(EventListener.KVCListener.class));
        assertEquals(kvcHex(MAC), calls.next("getKVC"));
    }

    @Test
    public void keyWithoutItsDecryptingKeyIsLost() {
        connect();
        device.injectKeyListener(DeviceDao.MASTER_KEY, 5, DeviceDao.PIN_KEY, 1, MAC,
                calls.listener(EventListener.KeyListener.class));
        // Master slot 5 was never filled, so nothing can decrypt the key data, and the result is
        // -4.
        assertEquals(-4, calls.next("injectKeyResult"));
    }

    @Test
    public void keyWithoutKvcIsInjected() {
        connectWithKeys();
        device.injectKeyWhoutKVCListener(DeviceDao.MASTER_KEY, 1, DeviceDao.PIN_KEY, 2, MAC,
                calls.listener(EventListener.KeyWithOutKvcListener.class));
        assertEquals(0, calls.next("injectKeyWithOutKvcResult"));
    }

    @Test
    public void encryptedMasterKeyIsInjected() {
        connect();
        device.injectEncryptMasterKey(3, MASTER, calls.listener(EventListener.MasterKeyListener.class));
        // The listener receives two arguments, and both are checked together.
        assertEquals(Arrays.asList(1, true), Arrays.asList(calls.nextArgs("injectMkResult")));
    }

    @Test
    public void emptySlotIsNotHeldAndHasNoKvc() {
        connect();
        device.queryKeyStateListener(DeviceDao.PIN_KEY, 7, calls.listener(EventListener.KeyStateListener.class));
        assertEquals(false, calls.nextArgs("isKeyExist")[2]);
        device.getKeyKVCListener(DeviceDao.PIN_KEY, 7, calls.listener(EventListener.KVCListener.class));
        // An empty slot answers with a null KVC.
        assertNull(calls.next("getKVC"));
    }

    @Test
    public void cleanAllKeysEmptiesTheSlots() {
        connectWithKeys();
        device.cleanAllKeys(calls.listener(EventListener.ClearAllKeysListener.class));
        assertEquals(true, calls.next("isCleared"));
        device.queryKeyStateListener(DeviceDao.MAC_KEY, 1, calls.listener(EventListener.KeyStateListener.class));
        // After clearing, the MAC key from connectWithKeys is reported absent.
        assertEquals(false, calls.nextArgs("isKeyExist")[2]);
    }

    @Test
    public void macFollowsTheData() {
        connectWithKeys();
        device.getMACValue("0102030405060708", 1, calls.listener(EventListener.MacListener.class));
        Object first = calls.next("getMacValue");
        device.getMACValue("0102030405060709", 1, calls.listener(EventListener.MacListener.class));
        assertNotNull(first);
        // Data that differs only in its last byte gives a different MAC.
        assertNotEquals(first, calls.next("getMacValue"));
    }

    @Test
    public void macMode1OverShortAndChunkedData() {
        connectWithKeys();
        // Status 1 is what the filled slot 1 gives; an empty slot gives -2, as the last test
        // shows.
        device.resetMacMode1(1, calls.listener(EventListener.ResetMacMode1Listener.class));
        assertEquals(1, calls.next("resetMacMode1Status"));
        device.calcWithMacMode1("0102030405", calls.listener(EventListener.MacMode1CalcListener.class));
        Object shortMac = calls.next("calcMacMode1Result");

        device.resetMacMode1(1, calls.listener(EventListener.ResetMacMode1Listener.class));
        assertEquals(1, calls.next("resetMacMode1Status"));
        // The long data goes out in chunks but must produce a single result.
        device.calcWithMacMode1(LONG_DATA, calls.listener(EventListener.MacMode1CalcListener.class));
        Object longMac = calls.next("calcMacMode1Result");
        // Idling one more second catches any extra result a later chunk might bring; exactly two
        // results must be recorded.
        idleFor(1000);
        assertEquals(Arrays.asList(shortMac, longMac), calls.all("calcMacMode1Result"));
        assertNotEquals(shortMac, longMac);
        // An odd number of hex digits is refused at once with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> device.calcWithMacMode1("123",
                calls.listener(EventListener.MacMode1CalcListener.class)));
    }

    @Test
    public void macX919OverShortAndChunkedData() {
        connectWithKeys();
        // The second argument matches the data length in bytes: 5 here, 300 for LONG_DATA below.
        device.resetMacModeX919(1, 5, calls.listener(EventListener.ResetMacModeX919.class));
        assertEquals(1, calls.next("resetMacModeX919Status"));
        device.calcWithMacModeX919("0102030405", calls.listener(EventListener.MacModeX919CalcListener.class));
        Object shortMac = calls.next("calcMacModeX919Result");

        device.resetMacModeX919(1, 300, calls.listener(EventListener.ResetMacModeX919.class));
        assertEquals(1, calls.next("resetMacModeX919Status"));
        device.calcWithMacModeX919(LONG_DATA, calls.listener(EventListener.MacModeX919CalcListener.class));
        Object longMac = calls.next("calcMacModeX919Result");
        idleFor(1000);
        assertEquals(Arrays.asList(shortMac, longMac), calls.all("calcMacModeX919Result"));
        assertNotEquals(shortMac, longMac);
        assertThrows(IllegalArgumentException.class, () -> device.calcWithMacModeX919("123",
                calls.listener(EventListener.MacModeX919CalcListener.class)));
    }

    @Test
    public void unansweredX919ChunkTimesOutOnItsListener() {
        connect();
        // No reset comes first; the timeout reaches the calc listener itself as isTimeout(true).
        terminal.setMuted(true);
        device.calcWithMacModeX919("0102030405", calls.listener(EventListener.MacModeX919CalcListener.class));
        assertEquals(true, calls.next("isTimeout"));
    }

    @Test
    public void macResetForEmptySlotGivesMinusTwo() {
        connect();
        device.resetMacMode1(9, calls.listener(EventListener.ResetMacMode1Listener.class));
        // Slot 9 was never filled.
        assertEquals(-2, calls.next("resetMacMode1Status"));
    }
}
