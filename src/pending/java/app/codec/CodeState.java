/*
 * Immutable, appendable state of a bit-code stream. It points to the last code node and tracks the
 * current mode, a count of pending bytes and a running bit total. next, addBits and addEscape each
 * return a new state with BitCode nodes chained on. Mode switches use TRANSITIONS entries whose
 * low 16 bits hold the code and high 16 bits its length. flush folds pending bytes into a RunNode,
 * and isCheaper compares the costs of two states.
 */
package app.codec;

/**
 * State of code stream that can be appended.
 */
public final class CodeState {
  public static final CodeState EMPTY = new CodeState(CodeNode.ROOT, 0, 0, 0);

  public final CodeNode prev;
  /**
   * Last (current) mode.
   */
  public final int mode;
  /**
   * Count of bytes added since the last flush; zero means nothing is pending.
   */
  public final int index;
  /**
   * Total bit count.
   */
  public final int bits;

  public CodeState(CodeNode prev, int mode, int index, int bits) {
    this.prev = prev;
    this.mode = mode;
    this.index = index;
    this.bits = bits;
  }

  public final CodeState next(int value) {
    CodeNode prev = this.prev;
    int mode = this.mode;
    int bits = this.bits;
    // Modes 2 and 4 switch back to mode 0 first
    if (mode == 4 || mode == 2) {
      bits += (prev = new BitCode(prev, PartInfo.TRANSITIONS[mode][0] & 0xFFFF, PartInfo.TRANSITIONS[mode][0] >> 16)).bitCount;
      mode = 0;
    }
    // Add bits, flush once the index reaches 2078
    int index = this.index;
    // 18 bits are charged at index 0 and at index 31, 9 at index 62, and 8 otherwise. For example,
    // three bytes from EMPTY cost 18+8+8 = 34.
    final int bitsForIndex = index == 0 || index == 31 ? 18 : index == 62 ? 9 : 8;
    bits += bitsForIndex;
    CodeState state = new CodeState(prev, mode, ++index, bits);
    // value + 1 is passed as the end position, so the RunNode receives value + 1 - 2078 and 2078.
    return index == 2078 ? state.flush(value + 1) : state;
  }

  public final CodeState flush(int nextIndex) {
    int index = this.index;
    // With nothing pending, no RunNode is made and the same state is returned.
    if (index == 0) {
      return this;
    }
    final CodeNode prev = new RunNode(this.prev, nextIndex - index, index);
    final int bits = this.bits;
    return new CodeState(prev, mode, 0, bits);
  }

  public final boolean isCheaper(CodeState other) {
    int bits = this.bits + (PartInfo.TRANSITIONS[mode][other.mode] >> 16);
    final int index = this.index;
    final int otherIndex = other.index;
    if (index < otherIndex) {
      // Adds the cost-tier difference between the two pending counts (0, 10, 20 or 21 bits). For
      // example, 40 here against 70 there adds 21 - 20 = 1.
      bits += (otherIndex > 62 ? 21 : (otherIndex > 31 ? 20 : (otherIndex > 0 ? 10 : 0)))
        - (index > 62 ? 21 : (index > 31 ? 20 : (index > 0 ? 10 : 0)));
    } else if (index > otherIndex) {
      bits += (otherIndex > 0 ? 10 : 0);
    }
    // A tie counts as cheaper.
    return bits <= other.bits;
  }

  public final CodeState addBits(int mode, int bits) {
    int nbits = this.bits;
    CodeNode prev = this.prev;
    final int oldMode = this.mode;
    // Check for mode switch
    if (mode != oldMode) {
      nbits += (prev = new BitCode(prev, PartInfo.TRANSITIONS[oldMode][mode] & 0xFFFF, PartInfo.TRANSITIONS[oldMode][mode] >> 16)).bitCount;
    }
    // Mode 2 uses 4-bit codes and every other mode uses 5; the pending count resets to 0.
    final int bitCount = mode == 2 ? 4 : 5;
    nbits += (prev = new BitCode(prev, bits, bitCount)).bitCount;
    return new CodeState(prev, mode, 0, nbits);
  }

  public final CodeState addEscape(int mode, int value) {
    int nbits = this.bits;
    CodeNode prev = this.prev;
    final int oldMode = this.mode;
    final int bitCount = oldMode == 2 ? 4 : 5;
    // Escape code of the current mode, followed by a 5-bit value
    nbits += bitCount;
    prev = new BitCode(prev, PartInfo.ESCAPE_CODES[oldMode][mode], bitCount);
    nbits += 5;
    prev = new BitCode(prev, value, 5);
    // The mode stays unchanged. From mode 2 the escape costs 4 + 5 = 9 bits, and 10 bits
    // otherwise.
    return new CodeState(prev, oldMode, 0, nbits);
  }

  @Override
  public final String toString() {
    return String.format("%s bits=%d bytes=%d", PartInfo.MODE_NAMES[mode], bits, index);
  }
}
