/*
 * Decodes a reply into partition records. Byte 7 holds the record count, and each 11-byte record
 * after the 8-byte header carries type, storage type, role, a 4-byte address and a 4-byte length.
 */
package app.partition;

public final class PartitionDescriptor {
    public byte type;
    public byte storageType;
    public byte role;
    public final byte[] address = new byte[4];
    public final byte[] length = new byte[4];

    public static PartitionDescriptor[] parseDescriptors(byte[] data) {
        int dataOffset = 8;
        if (data == null || data.length < dataOffset) {
            return new PartitionDescriptor[0];
        }
        // The count is clamped to the whole records present. For example, 30 bytes with data[7]=5
        // gives min(5, 22/11) = 2.
        int count = Math.min(data[7] & 0xFF, (data.length - dataOffset) / 11);
        PartitionDescriptor[] descriptors = new PartitionDescriptor[count];

        for (int i = 0; i < count; ++i) {

            int pos = dataOffset + 1;

            PartitionDescriptor partDescriptor = new PartitionDescriptor();
            descriptors[i] = partDescriptor;


            partDescriptor.type = data[dataOffset];
            partDescriptor.storageType = data[pos++];
            partDescriptor.role = data[pos++];
            System.arraycopy(data, pos, partDescriptor.address, 0, 4);
            System.arraycopy(data, pos + 4, descriptors[i].length, 0, 4);
            // pos has reached dataOffset+3, so the next record starts 11 bytes later.
            dataOffset = pos + 4 + 4;
        }

        return descriptors;
    }
}
