/*
 * Rebuilds a DoublePairParcelable from a safe-parcel stream by reading field headers until it
 * reaches the end position given by the object header; fields 1 and 2 become the two doubles,
 * other fields are skipped, and absent fields stay 0.0.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;
import g6.SafeParcelReader;

public final class DoublePairCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel paramParcel) {
    int i = SafeParcelReader.readObjectHeader(paramParcel);
    double d2 = 0.0D;
    double d1 = 0.0D;
    while (paramParcel.dataPosition() < i) {
      int j = paramParcel.readInt();
      // The char cast keeps the low 16 bits, which serve as the field number.
      char c = (char)j;
      if (c != '\001') {
        if (c != '\002') {
          SafeParcelReader.skipUnknownField(paramParcel, j);
        } else {
          d2 = SafeParcelReader.readDouble(paramParcel, j);
        } 
      } else {
        d1 = SafeParcelReader.readDouble(paramParcel, j);
      } 
    } 
    SafeParcelReader.validateObjectHeader(paramParcel, i);
    return new DoublePairParcelable(d1, d2);
  }
  
  @Override
  public final Object[] newArray(int paramInt) {
    return new DoublePairParcelable[paramInt];
  }
}
