/*
 * Packs several PacketEntry records into one command payload (type 90, id 1026). The payload is
 * two header bytes, the batch type then the count, followed by one fixed 261-byte slot per entry.
 * Each slot holds the entry type at offset 0, its header from offset 1 and its payload from offset
 * 5.
 */
package app.cmd.packet;

import packet2.CommandPacket;

public final class PacketBatch extends CommandPacket {
   public final byte count;
   public final PacketEntry[] entries;

   public PacketBatch(byte batchType, byte count, PacketEntry[] entries) {
      super((byte)90, 1026, (byte[])null);
      this.count = count;
      this.entries = entries;
      // two header bytes followed by one 261-byte slot per entry
      byte[] buffer = new byte[count * 261 + 2];
      buffer[0] = batchType;
      buffer[1] = count;

      for(int index = 0; index < this.count; ++index) {
         PacketEntry entry = entries[index];
         byte[] slot = new byte[261];
         slot[0] = entry.type;
         System.arraycopy(entry.header, 0, slot, 1, entry.header.length);
         // The payload must fit in the 256 bytes after offset 5, or arraycopy throws.
         System.arraycopy(entry.payload, 0, slot, 5, entry.payload.length);
         System.arraycopy(slot, 0, buffer, index * 261 + 2, 261);
      }

      this.setPayload(buffer);
      // Reads entries[0], so at least one entry is needed even when count is 0.
      this.address = this.entries[0].header;
   }
}
