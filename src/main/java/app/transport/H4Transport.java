/*
 * Reassembles an H4-style byte stream into whole packets, choosing a parser by the first buffered
 * byte. 0x04 starts an HCI event, 0x02 an ACL packet, and 0x05, 0x15 or 0x07 a packet sized by
 * parseRace. Each complete packet leaves the shared buffer for the parsed queue. An incomplete
 * packet or a dropped noise byte ends the pass until more input arrives. Outgoing data is cut into
 * fixed-size fragments.
 */
package app.transport;

import bytes.ByteUtil;
import java.util.Arrays;
import lorvevel.listeners.AncLogHelper;

public final class H4Transport extends Transport {

    {
        // tag is a static field of Transport. Each new H4Transport therefore sets the one value
        // that every Transport instance shares.
        tag = "H4Transport";
    }

    /**
     * Queues full slices of fragmentLength, then any shorter remainder, and always returns true. A
     * fragmentLength of 0 throws ArithmeticException.
     */
    @Override
    public final boolean fragment(int fragmentLength, byte[] data) {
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
    }

    @Override
    public final boolean parseInput(byte[] input) {
        int index = 0;
        while (index < input.length) {
            index = AncLogHelper.addByteAndSum(input[index], buffer, index, 1);
        }
        boolean addNewParsed = false;
        while (buffer.size() >= 2) {
            // After 0x04 only the event codes 0xFF, 0x0E and 0x0F are accepted. Otherwise the
            // leading byte is dropped and the loop exits, leaving the rest for the next call.
            if (0x04 == buffer.get(0)) {
                boolean parsing_hci_event = true;
                boolean parsing = false;
                // start parsing hci event
                if (buffer.size() > 1 && 0xFF != (buffer.get(1) & 0xFF)
                        && 0x0e != (buffer.get(1) & 0xFF)
                        && 0x0f != (buffer.get(1) & 0xFF)) {
                    parsing_hci_event = false;
                    logger.e(tag, "error = <<Noise?>> parsing_hci_event");
                    buffer.remove(0);
                }
                // parsing the hci event
                if (buffer.size() >= 3 && parsing_hci_event) {
                    // The indicator, event code and length byte come before the parameters. For 04
                    // 0E 04 01 03 0C 00 the length is 4, so body_len is 7.
                    int body_len = 3 + (buffer.get(2) & 0xFF);
                    if (buffer.size() >= body_len) {
                        parsing = true;
                        byte[] data = new byte[body_len];
                        for (int i = 0; i < body_len; i++) {
                            data[i] = buffer.get(0);
                            buffer.remove(0);
                        }
                        addParsed(data);
                        addNewParsed = true;
                    }
                }
                if (!parsing) {
                    break;
                }
            } else if (0x02 == buffer.get(0)) {
                // An ACL packet must continue with 0x00 and then 0x0F. Any other pair drops the
                // 0x02 and ends the loop for this call.
                boolean parsing_acl = true;
                boolean parsing = false;
                // start parsing acl packet
                if (buffer.size() > 2 && (0x00 != buffer.get(1) || 0x0f != buffer.get(2))) {
                    parsing_acl = false;
                    logger.e(tag, "error = <<Noise?>> parsing_acl");
                    buffer.remove(0);
                } else if (buffer.size() >= 5 && parsing_acl) {
                    // Five header bytes plus the 16-bit length held in bytes 3 and 4. A zero
                    // length (body_len 5) or a total above 2000 counts as noise, and only the
                    // first byte is dropped.
                    int body_len = 5 + ByteUtil.bytesToU16(buffer.get(4), buffer.get(3));
                    if (body_len > 2000) {
                        parsing_acl = false;
                        logger.e(tag, "error = <<Noise?>> ACL lenght > 2000");
                        buffer.remove(0);
                    } else if (body_len == 5) {
                        parsing_acl = false;
                        logger.e(tag, "error = <<Noise?>> ACL body_len == 0");
                        buffer.remove(0);
                    } else if (buffer.size() >= body_len) {
                        parsing = true;
                        byte[] data = new byte[body_len];
                        for (int i = 0; i < body_len; i++) {
                            data[i] = buffer.get(0);
                            buffer.remove(0);
                        }
                        addParsed(data);
                        addNewParsed = true;
                    }
                }
                if (!parsing) {
                    break;
                }
            } else if (0x05 == buffer.get(0) || 0x15 == buffer.get(0)) {
                boolean parsing = parseRace();
                if (!parsing) {
                    break;
                }
            } else if (0x07 == buffer.get(0)) {
                boolean parsing = parseRace();
                if (!parsing) {
                    break;
                }
            } else {
                // An unrecognised first byte is discarded and scanning goes on, so stray bytes in
                // front of a packet are skipped within the same call.
                buffer.remove(0);
                continue;
            }
            // Reached only after a branch has removed a complete packet. Branches that drop a
            // noise byte or lack data leave the loop first.
            addNewParsed = true;
        }
        return addNewParsed;
    }

    /**
     * Parses one RACE packet whose payload length is held in bytes 2-3 of the buffer.
     */
    public final boolean parseRace() {
        // Fewer than four bytes cannot hold the length field, so nothing is consumed.
        if (buffer.size() < 4) {
            return false;
        }
        // Four header bytes plus the 16-bit length held in bytes 2 and 3. A length of 2 gives
        // body_len 6, the smallest packet accepted.
        int body_len = 4 + ByteUtil.bytesToU16(buffer.get(3), buffer.get(2));
        if (body_len > 2000) {
            logger.e(tag, "error = <<Noise?>> ACL lenght > 2000");
            buffer.remove(0);
            return false;
        }
        // Lengths 0 and 1 fail here: the leading byte is dropped and false is returned, which also
        // ends the caller's loop for this call.
        if (body_len < 6) {
            logger.e(tag, "error = <<Noise?>> RACE lenght < 6, wrong format");
            buffer.remove(0);
            return false;
        }
        if (body_len == 4) {
            logger.e(tag, "error = <<Noise?>> RACE body_len == 0");
            buffer.remove(0);
            return false;
        }
        // An incomplete packet stays untouched in the buffer until later input completes it.
        if (buffer.size() < body_len) {
            return false;
        }
        byte[] data = new byte[body_len];
        for (int i = 0; i < body_len; i++) {
            data[i] = buffer.get(0);
            buffer.remove(0);
        }
        addParsed(data);
        return true;
    }
}
