/*
 * Checks H4Transport's byte handling: reassembling a packet that arrives split across chunks after
 * stray bytes, rejecting a header too short to hold an id, and cutting a buffer into fixed-size
 * fragments. Results are read from its parsedQueue and fragmentQueue lists.
 */
package app.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import packet2.CommandPacket;

@RunWith(RobolectricTestRunner.class)
public class H4TransportTest {

    @Test
    public void joinsARacePacketSplitOverChunksAndDropsNoiseBeforeIt() {
        H4Transport transport = new H4Transport();
        // A complete packet whose bytes are split by hand below, so the expected output is exactly
        // this array.
        byte[] packet = new CommandPacket((byte) 0x5B, 0x0A00, new byte[]{0, 1, 2, 3}).getRaw((byte) 0);

        byte[] first = new byte[4];
        first[0] = 0x33; // noise before the start byte
        System.arraycopy(packet, 0, first, 1, 3);
        byte[] rest = new byte[packet.length - 3];
        System.arraycopy(packet, 3, rest, 0, rest.length);

        // Three packet bytes are not a whole packet, so nothing is queued and parseInput reports
        // false.
        assertFalse(transport.parseInput(first));
        assertEquals(0, transport.parsedQueue.size());
        // The remaining bytes complete the packet; the leading 0x33 is absent from what was
        // queued.
        assertTrue(transport.parseInput(rest));
        assertEquals(1, transport.parsedQueue.size());
        assertArrayEquals(packet, transport.parsedQueue.get(0));
    }

    @Test
    public void dropsARaceHeaderWhoseLengthIsTooShort() {
        H4Transport transport = new H4Transport();
        // length 1 leaves no room for the id
        assertFalse(transport.parseInput(new byte[]{0x05, 0x5B, 0x01, 0x00, 0x00}));
        assertEquals(0, transport.parsedQueue.size());
    }

    @Test
    public void fragmentsInPiecesOfTheGivenSize() {
        H4Transport transport = new H4Transport();
        // Ten bytes in pieces of 4 give 4, 4 and a final piece of 2.
        transport.fragment(4, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        assertEquals(3, transport.fragmentQueue.size());
        assertArrayEquals(new byte[]{9, 10}, transport.fragmentQueue.get(2));
    }
}
