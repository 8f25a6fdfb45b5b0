/*
 * Holds one batch entry's type, header and payload; the array fields keep the references they are
 * given.
 */
package app.cmd.packet;

public final class PacketEntry {
   public final byte[] header;
   public final byte[] payload;
   public final byte type;

   public PacketEntry(byte type, byte[] header, byte[] payload) {
      this.type = type;
      this.header = header;
      this.payload = payload;
   }
}
