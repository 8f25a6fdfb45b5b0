/*
 * Decodes a reply into 3-byte slot records, each one flag plus two payload bytes, after an 8-byte
 * header whose byte 7 holds the count.
 */
package app.partition;

public final class PartitionSlot {
    public byte flag;
    public final byte[] payload = new byte[2];

    public static PartitionSlot[] parseSlots(byte[] data) {
        int offset = 8;   // skip header
        if (data == null || data.length < offset) {
            return new PartitionSlot[0];
        }
        // Masking reads the count as 0–255, capped by the whole 3-byte records available.
        int count = Math.min(data[7] & 0xFF, (data.length - offset) / 3);
        PartitionSlot[] slots = new PartitionSlot[count];

        for (int i = 0; i < count; i++) {
            PartitionSlot slot = new PartitionSlot();
            slots[i] = slot;

            slot.flag = data[offset++];
            System.arraycopy(data, offset, slot.payload, 0, 2);
            offset += 2;
        }

        return slots;
    }
}
