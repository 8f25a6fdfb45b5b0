/*
 * Splits outgoing data into fixed-size fragments and frames incoming bytes into packets. Results
 * go on the queues inherited from Transport: fragments on the fragment queue, packets on the
 * parsed queue. When mode is not 0, incoming bytes collect in the shared buffer across calls. A
 * packet split over several reads is emitted once its CR LF or 0xAA 0x44 ending arrives.
 */
package app.transport;

import java.util.Arrays;
import lorvevel.listeners.AncLogHelper;

public final class DelimitedTransport extends Transport {

    /**
     * Set once at construction. 0 selects pass-through parsing and a true fragment result; any
     * other value selects delimiter framing and a false result.
     */
    public final int mode;

    public DelimitedTransport(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean fragment(int fragmentLength, byte[] data) {
        // Both branches split the same way and differ only in the value they return. With 10 bytes
        // and fragmentLength 4 this queues slices 0-3, 4-7 and 8-9. Empty data queues nothing, and
        // a fragmentLength of 0 throws ArithmeticException.
        switch (mode) {
            case 0:
                int totalLength = data.length;
                int frameCount = totalLength / fragmentLength;
                int remainder = totalLength % fragmentLength;
                int offset = 0;
                // Fragment the full frame
                for (int i = 0; i < frameCount; i++) {
                    int to = offset + fragmentLength;
                    byte[] fragment = Arrays.copyOfRange(data, offset, to);
                    addFragment(fragment);
                    offset = to;
                }
                // Fragment the remaining bytes
                if (remainder != 0) {
                    byte[] lastFragment = Arrays.copyOfRange(data, offset, offset + remainder);
                    addFragment(lastFragment);
                }
                return true;
            default:
                int totalLength_ = data.length;
                int frameCount_ = totalLength_ / fragmentLength;
                int remainder_ = totalLength_ % fragmentLength;
                int offset_ = 0;
                // Fragment the full frame
                for (int i = 0; i < frameCount_; i++) {
                    int to = offset_ + fragmentLength;
                    byte[] fragment = Arrays.copyOfRange(data, offset_, to);
                    addFragment(fragment);
                    offset_ = to;
                }
                // Fragment the remaining bytes
                if (remainder_ != 0) {
                    byte[] lastFragment = Arrays.copyOfRange(data, offset_, offset_ + remainder_);
                    addFragment(lastFragment);
                }
                return false;
        }
    }

    @Override
    public final boolean parseInput(byte[] input) {
        switch (mode) {
            case 0:
                // Mode 0 treats each input array as one complete packet and never touches the
                // buffer.
                addParsed(input);
                return true;
            default:
                int i = 0;
                // Moves forward by whatever index addByteAndSum returns, so the loop ends only
                // once that index reaches input.length.
                while (i < input.length) {
                    i = AncLogHelper.addByteAndSum(input[i], buffer, i, 1);
                }
                boolean addNewParsed = false;
                int index = 0;
                // Every complete packet in the buffer is emitted; the loop ends in break once no
                // further delimiter is found or the scan limit is reached.
                while (buffer.size() >= 2) {
                    int dataLen = 0;

                    // Once the scan passes index 2000 without finding a delimiter, everything
                    // buffered so far is discarded.
                    if (index > 2000) {
                        logger.d(tag, "error = pattern not found; length is " + buffer.size() + " > 2000");
                        buffer.clear();
                        break;
                    }

                    // Look for a CR LF or 0xAA 0x44 delimiter at the current index
                    if (index < buffer.size() - 1) {
                        // The 0xAA constant is cast to byte because buffer elements unbox to
                        // signed values. Written as plain 0xAA it is 170 and would never match.
                        if (!((buffer.get(index) == 0xD && buffer.get(index + 1) == 0xA) || (buffer.get(index) == (byte) 0xAA && buffer.get(index + 1) == 0x44))) {
                            index++;
                            continue;
                        }
                        // The length counts the delimiter itself. For the bytes 'O', 'K', 0x0D,
                        // 0x0A the delimiter starts at index 2, so dataLen is 4.
                        dataLen = index + 2;
                    }

                    /* A delimiter was found: emit everything up to and including it. */
                    if (dataLen != 0) {
                        byte[] data = new byte[dataLen];

                        for (int j = 0; j < dataLen; j++) {
                            data[j] = buffer.get(0);
                            buffer.remove(0);
                        }
                        addParsed(data);
                        addNewParsed = true;
                        index = 0;
                        continue;
                    }
                    // No delimiter remains, so the tail stays buffered. The next call rescans it
                    // from index 0.
                    break;
                }
                return addNewParsed;
        }
    }
}
