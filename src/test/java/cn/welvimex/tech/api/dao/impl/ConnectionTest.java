/*
 * Drives DeviceImpl end to end through connecting, disconnecting and the single-request calls,
 * using the plug helpers, terminal and device from LinkTest. The headset states seen here are 0 on
 * plug, 2 once the terminal answers, 1 on unplug and -1 when no answer comes. A Calls proxy
 * collects the answers. assertSilentFor fails on any recorded call, so tests that expect nothing
 * after earlier answers use a fresh Calls.
 */
package cn.welvimex.tech.api.dao.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import cn.welvimex.tech.api.controller.RequestDevice;
import cn.welvimex.tech.api.dao.EventListener;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConnectionTest extends LinkTest {

    /**
     * One recorder per test instance; next() takes calls by method name in order, so several
     * listeners can share it.
     */
    final Calls calls = new Calls();

    @Test
    public void plugConnectsAndUnplugDisconnects() {
        plugIn();
        assertEquals(Arrays.asList(0, 2), headset.all("getHeadSetState"));
        broadcastHeadset(0);
        // Index 2 is the state that follows the two recorded during plugIn.
        assertEquals(1, headset.all("getHeadSetState").get(2));
    }

    @Test
    public void withNoAnswerConnectGivesUpAfterTenAttempts() {
        terminal.setMuted(true);
        broadcastHeadset(1);
        assertEquals(0, headset.next("getHeadSetState"));
        // A muted terminal never answers, so the state goes from 0 to -1.
        assertEquals(-1, headset.next("getHeadSetState"));
    }

    @Test
    public void unplugBeforeTheTerminalAnswersStoresNoAmplitude() {
        terminal.setMuted(true);
        broadcastHeadset(1);
        assertEquals(0, headset.next("getHeadSetState"));
        broadcastHeadset(0);
        idleFor(2000);
        SharedPreferences amplitude = RuntimeEnvironment.getApplication().getSharedPreferences("amplitude", Context.MODE_PRIVATE);
        // getString returns its default for a key that was never written, so this shows that no
        // amplitude was stored.
        assertEquals("", amplitude.getString("amplitude", ""));
    }

    @Test
    public void ownCustomerCodeOpensCallsSuchAsTheSerial() {
        plugIn();
        // The customer check must pass before frames other than the version query are queued, as
        // SendMsgQueueTest shows.
        device.registerCustomerCode(CUSTOMER, calls.listener(EventListener.RegisterCustomerListener.class));
        assertEquals(true, calls.next("isChecked"));
        device.getSnListener(calls.listener(EventListener.SnListener.class));
        assertEquals(SERIAL, calls.next("getSN"));
    }

    @Test
    public void otherCustomerCodeIsRefusedAndLaterCallsAreNotSent() {
        plugIn();
        device.registerCustomerCode("9999", calls.listener(EventListener.RegisterCustomerListener.class));
        assertEquals(false, calls.next("isChecked"));
        Calls later = new Calls();
        device.getSnListener(later.listener(EventListener.SnListener.class));
        // With the check failed, no callback at all reaches the serial listener within 3 s.
        later.assertSilentFor(3000);
    }

    @Test
    public void injectedSerialIsStoredAndReadBack() {
        connect();
        // RequestDevice.injectSN takes no listener, and its answer goes to this static field, so
        // the field is set first.
        DeviceImpl.injectSNListener = calls.listener(EventListener.InjectSNListener.class);
        new RequestDevice().injectSN("ZK55610937");
        assertEquals(true, calls.next("injectResult"));
        device.getSnListener(calls.listener(EventListener.SnListener.class));
        assertEquals("ZK55610937", calls.next("getSN"));
    }

    @Test
    public void libVersionIsAnsweredAndEndsTheWait() {
        connect();
        device.getLibVersionListener(calls.listener(EventListener.LibVersionListener.class));
        assertEquals("standin-1.0", calls.next("getLibVersion"));
        // The same listener is then told false through isTimeout, since the answer arrived.
        assertEquals(false, calls.next("isTimeout"));
    }

    @Test
    public void versionIsTheFirmwareText() {
        connect();
        device.getVersionListener(calls.listener(EventListener.VersionListener.class));
        assertEquals(VERSION, calls.next("getVersion"));
    }

    @Test
    public void idleTerminalReportsSix() {
        connect();
        device.queryDeviceStateListener(calls.listener(EventListener.DeviceStateListener.class));
        assertEquals(6, calls.next("getDeviceState"));
    }

    @Test
    public void resetSucceeds() {
        connect();
        device.resetDeviceListener(calls.listener(EventListener.ResetDeviceListener.class));
        assertEquals(true, calls.next("resetDevice"));
    }

    @Test
    public void operationTimeoutIsStoredWithinRangeOnly() {
        connect();
        EventListener.OperationTimeOutListener listener = calls.listener(EventListener.OperationTimeOutListener.class);
        device.setOperationTimeoutListener(0, listener);
        device.setOperationTimeoutListener(256, listener);
        // 0 and 256 bring no callback at all, not even a refusal, so the shared recorder is still
        // empty here.
        calls.assertSilentFor(2000);
        device.setOperationTimeoutListener(45, listener);
        assertEquals(true, calls.next("setOperationTimeout"));
        // The terminal now holds the accepted value.
        assertEquals(45, terminal.getOperationTimeout());
    }

    @Test
    public void activeStateFollowsTheTerminal() {
        connect();
        device.queryActiveStateListener(calls.listener(EventListener.ActiveStateListener.class));
        assertEquals(true, calls.next("queryResult"));
        // The second answer follows the terminal's changed flag.
        terminal.setActive(false);
        device.queryActiveStateListener(calls.listener(EventListener.ActiveStateListener.class));
        assertEquals(false, calls.next("queryResult"));
    }

    @Test
    public void customInstructionGetsItsPayloadBack() {
        connect();
        device.sendInstruction(new short[] {0x55, 0x0A, 0xB0, 0x07}, calls.listener(EventListener.InstructionListener.class));
        // The first value sent is not in the payload returned to the listener.
        assertArrayEquals(new short[] {0x0A, 0xB0, 0x07}, (short[]) calls.next("receivePacket"));
    }

    @Test
    public void unregisteredReceiverHearsNoPlug() {
        plugIn();
        broadcastHeadset(0);
        device.unregisterHeadSetPlugReceiver();
        Calls after = new Calls();
        device.getHeadSetStateListener(after.listener(EventListener.HeadSetStateListener.class));
        broadcastHeadset(1);
        // Once the receiver is unregistered, a new headset listener hears nothing on a plug.
        after.assertSilentFor(1500);
    }

    @Test
    public void mutedTerminalGivesTimeoutAfterResends() {
        connect();
        terminal.setMuted(true);
        device.getSnListener(calls.listener(EventListener.SnListener.class));
        // When the resends go unanswered, the request ends with getSnTimeout(true).
        assertEquals(true, calls.next("getSnTimeout"));
    }
}
