/*
 * Enum whose four constants each carry a fixed integer code, 0 to 3, which getValue returns.
 */
package app.codec2;

public enum LayerType implements ProtoEnum {
  TYPE_UNKNOWN(0),
  TYPE_THIN(1),
  TYPE_THICK(2),
  TYPE_GMV(3);

  private final int code;

  LayerType(int paramInt1) {
    this.code = paramInt1;
  }

  @Override
  public final int getValue() {
    return this.code;
  }
}
