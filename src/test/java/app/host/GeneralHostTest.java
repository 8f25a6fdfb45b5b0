/*
 * Exercises GeneralHost over a BLE connection to an address with no device behind it. Each item
 * handed to setDataCallback is recorded in sent when the host takes its data, so sent shows what
 * went out and in which order. setDeviceName with a locker key lets the next item go only when the
 * key matches the item in flight. Other tests check that a new host walks its state machine into
 * ConnectingState with a GATT client for the address, and that writing fails while unconnected.
 */
package app.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import connection.BleConnection;
import lorvevel.gatt.GattClient;
import lorvevel.statemachine.LorvevelStateBase;
import priority.Priority;

@RunWith(RobolectricTestRunner.class)
public class GeneralHostTest {

    /**
     * Names of the items whose data the host took, in that order; getData adds to it under the
     * list's own lock.
     */
    private final List<String> sent = new ArrayList<>();

    private TxScheduler.TxData item(String name, Priority priority, String key) {
        return new TxScheduler.TxData() {
            @Override
            public Priority getPriority() {
                return priority;
            }

            @Override
            public String getLockerKey() {
                return key;
            }

            @Override
            public byte[] getData() {
                synchronized (sent) {
                    sent.add(name);
                }
                // A one-byte payload, since only the order of sending is checked.
                return new byte[]{1};
            }
        };
    }

    private GeneralHost newHost() {
        Context context = RuntimeEnvironment.getApplication();
        return new GeneralHost(context, new BleConnection("00:11:22:33:44:55"));
    }

    @Test
    public void keepsOneItemInFlightUntilItsLockerKeyReleasesIt() {
        GeneralHost host = newHost();
        host.setDataCallback(item("a", Priority.High, "ANC"));
        host.setDataCallback(item("b", Priority.Middle, "MMI"));
        // The High ANC item goes out at once, and b waits behind it.
        assertEquals(List.of("a"), sent);

        // Another key does not release the item in flight.
        host.setDeviceName("MMI");
        assertEquals(List.of("a"), sent);

        // Releasing ANC lets the Middle item go.
        host.setDeviceName("ANC");
        assertEquals(List.of("a", "b"), sent);
    }

    @Test
    public void aHighItemWithTheSameKeyReplacesTheItemInFlight() {
        GeneralHost host = newHost();
        host.setDataCallback(item("first", Priority.High, "PEQ"));
        host.setDataCallback(item("second", Priority.High, "PEQ"));
        // Both go out: a second High item with the key in flight is sent without waiting for a
        // release.
        assertEquals(List.of("first", "second"), sent);
    }

    @Test
    public void connectingOpensTheGattLinkThroughTheStateMachine() throws Exception {
        GeneralHost host = newHost();
        assertTrue(host.isReady());
        String state = null;
        // Polls up to 100 × 20 ms, about 2 s, reading the name of the state on top of the
        // machine's stack.
        for (int i = 0; i < 100 && !"ConnectingState".equals(state); i++) {
            Thread.sleep(20);
            LorvevelStateBase.StateHandler handler = host.stateMachine.smHandler;
            state = handler.stateStack[handler.stateStackTopIndex].state.getName();
        }
        assertEquals("ConnectingState", state);
        // The host's handler is then a GattClient whose link carries the host's address.
        GattClient gatt = (GattClient) host.handler;
        assertEquals("00:11:22:33:44:55", gatt.link.address);
        assertFalse(host.isConnected());
    }

    @Test
    public void writingWhileNotConnectedFails() {
        assertFalse(newHost().writePacket(new byte[]{5, 0x5A, 2, 0, 0, 0x0A}));
    }
}
