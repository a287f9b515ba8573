/*
 * Runs one whole sale against a StandInTerminal under Robolectric. It builds a DeviceImpl on the
 * application context and broadcasts a headset plug, then waits for the connected state. It then
 * registers the customer code, reads the serial and firmware version, and requests a sale. After
 * that it polls the device state and plays the cardholder until the state is 0. Every listener
 * pushes its answer into one shared queue, and next() drains that queue while driving the main
 * looper, so each request is followed by a next() that takes its answer in the order asked. The
 * unplug broadcast and detach end the session.
 */
package cn.welvimex.tech.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cardreader.StandInTerminal;
import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, under Robolectric: connect to the terminal (here the stand-in in
 * stubs/), register the customer code, read the serial and firmware version, and make one sale.
 * Run it with: mvn -B test -Dtest=CardReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderExample {

    /**
     * Used both for registration and as the start of the StandInTerminal's version text, so the
     * two always agree.
     */
    private static final String CUSTOMER_CODE = "8315";

    /** Results as the listeners hear them, in order. */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Test
    public void connectAndSell() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        DeviceDao device = new DeviceImpl(context);
        // Headset states land in the same queue as every other answer, so the plug loop below has
        // to skip over them until it sees 2.
        device.getHeadSetStateListener(state -> {
            System.out.println("headset state: " + state);
            results.add(state);
        });

        // Created and attached before the plug broadcast, so it is already there to answer when
        // the plug leads to state 2.
        StandInTerminal terminal = new StandInTerminal("SN-4711", CUSTOMER_CODE + "-N38-2.1.0");
        terminal.attach();

        // ACTION_HEADSET_PLUG with the extra state 1 is Android's plugged signal; the same
        // broadcast with state 0 at the end is the unplug.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        while (!Integer.valueOf(2).equals(next())) {
            // 0 comes on the plug, 2 once the terminal has answered
        }

        device.registerCustomerCode(CUSTOMER_CODE, isCheckOk -> results.add(isCheckOk));
        print("customer code accepted", next());

        // The timeout callbacks add nothing, so a request that times out leaves the queue empty
        // and the following next() fails after 30 s instead of printing.
        device.getSnListener(new EventListener.SnListener() {
            public void getSN(String sn) {
                results.add(sn);
            }

            public void getSnTimeout(boolean timeout) {
            }
        });
        print("serial number", next());

        device.getVersionListener(new EventListener.VersionListener() {
            public void getVersion(String version) {
                results.add(version);
            }

            public void getVersionTimeout(boolean timeout) {
            }
        });
        print("firmware version", next());

        // The swipeCard result goes into the queue; the label printed below treats 0 as success.
        device.reqSwipeCardListener("20261216001", "12.50", "8F3A", 1, 1, new EventListener.SwiperCardListener() {
            public void swipeCard(int result) {
                results.add(result);
            }

            public void isTimeout(boolean timeout) {
            }
        });
        print("sale requested (0 is success)", next());

        // Poll the device state, and play the cardholder when the terminal waits: 1 asks for a
        // card, 2 for the PIN, 0 means the sale is done.
        int state;
        // A state other than 0, 1 or 2 is simply queried again on the next pass.
        do {
            device.queryDeviceStateListener(new EventListener.DeviceStateListener() {
                public void getDeviceState(int state) {
                    results.add(state);
                }

                public void isTimeout(boolean timeout) {
                }
            });
            // The listener's int arrives boxed as an Integer in the Object queue; the cast and
            // assignment unbox it.
            state = (Integer) next();
            print("device state", state);
            if (state == 1) {
                terminal.swipe("6225880112345678=29121010000000000");
            } else if (state == 2) {
                terminal.enterPin("1234");
            }
        } while (state != 0);

        // Asked only after the loop has seen 0, once the swipe and the PIN have been given.
        device.getCardNOListener(new EventListener.CardNOListener() {
            public void getCardNO(String cardNO) {
                results.add(cardNO);
            }

            public void isTimeout(boolean timeout) {
            }
        });
        print("card number", next());

        device.getPINBlock(new EventListener.PINListener() {
            public void getPin(String pin) {
                results.add(pin);
            }

            public void isTimeout(boolean timeout) {
            }
        });
        print("PIN block", next());

        device.queryOrderAmountListener(new EventListener.OrderAmountListener() {
            public void getOrderAmount(double orderAmount) {
                results.add(orderAmount);
            }

            public void isTimeout(boolean timeout) {
            }
        });
        print("order amount", next());

        // The unplug produces one more headset state, and next() takes it off the queue before
        // detach.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        next();
        terminal.detach();
    }

    /** The next result, running the main looper while it waits; 30 s at the most. */
    private Object next() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            // Callbacks posted to the main thread are delivered only when the Robolectric looper
            // is idled; without this the queue would stay empty.
            shadowOf(Looper.getMainLooper()).idle();
            Object result = results.poll();
            if (result != null) {
                return result;
            }
            // A short sleep between polls gives work on other threads time to add its result.
            Thread.sleep(10);
        }
        throw new IllegalStateException("the terminal did not answer within 30 s");
    }

    private static void print(String what, Object result) {
        System.out.println(what + ": " + result);
    }
}
