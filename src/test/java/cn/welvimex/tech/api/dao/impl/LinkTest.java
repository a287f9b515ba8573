package cn.welvimex.tech.api.dao.impl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cardreader.StandInTerminal;
import cn.welvimex.tech.api.dao.EventListener;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Joins DeviceImpl to the stand-in terminal as an app does: the headset listener first, then the
 * plug broadcast. Afterwards it unplugs and lets the send and decode threads end, since the
 * library's state is static and carries into the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LinkTest {

    static final String SERIAL = "SN-4711";
    static final String CUSTOMER = "8315";
    static final String VERSION = CUSTOMER + "-N38-2.1.0";

    final StandInTerminal terminal = new StandInTerminal(SERIAL, VERSION);
    final Calls headset = new Calls();
    DeviceImpl device;

    @Before
    public void attach() {
        await(() -> linkThreadsAlive() ? null : true);
        terminal.attach();
        device = new DeviceImpl(RuntimeEnvironment.getApplication());
        device.getHeadSetStateListener(headset.listener(EventListener.HeadSetStateListener.class));
    }

    @After
    public void detach() {
        await(() -> terminal.isQuiet() ? true : null);
        broadcastHeadset(0);
        await(() -> linkThreadsAlive() ? null : true);
        terminal.detach();
    }

    /** Plugs in and waits until the terminal is connected and the send thread runs. */
    void plugIn() {
        broadcastHeadset(1);
        await(() -> headset.all("getHeadSetState").contains(2) ? true : null);
        await(() -> linkThreadsAlive() ? true : null);
    }

    /** Plugs in and registers the terminal's own customer code. */
    void connect() {
        plugIn();
        Calls check = new Calls();
        device.registerCustomerCode(CUSTOMER, check.listener(EventListener.RegisterCustomerListener.class));
        check.next("isChecked");
    }

    static void broadcastHeadset(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean linkThreadsAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("SendMsgQueue") && frame.getMethodName().equals("run")
                        || frame.getClassName().endsWith("AudioDataDecode$DecodeThread")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Idles the main looper until the supplier gives a value; 30 s at the most. */
    static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            sleep(10);
        }
        throw new AssertionError("nothing came within 30 s");
    }

    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
