/*
 * Chain node that emits one fixed-width value through the BitWriter and ignores the data array
 * passed to write.
 */
package app.codec;

import app.bitstream.BitWriter;

/**
 * Represents a code with fixed bit count.
 */
public final class BitCode extends CodeNode {

  public final short bitCount;
  public final short value;

  public BitCode(CodeNode previous, int value, int bitCount) {
    super(previous);
    this.value = (short) value;
    this.bitCount = (short) bitCount;
  }

  @Override
  public final void write(BitWriter bw, byte[] data) {
    bw.writeBits(value, bitCount);
  }

  @Override
  public final String toString() {
    // Shows the low bitCount bits, zero-padded. For value 5 with 4 bits, the bits form 10101, and
    // dropping the leading 1 gives <0101>.
    return '<' + Integer.toBinaryString(1 << bitCount | value & ((1 << bitCount) - 1) | 1 << bitCount).substring(1) + '>';
  }
}
