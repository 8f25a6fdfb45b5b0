/*
 * Rebuilds a DeviceInfo from a safe-parcel stream. Field 1 is read as an int and fields 2, 3 and 4
 * as strings, unknown fields are skipped, and the end position from the object header bounds the
 * loop.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;
import g6.SafeParcelReader;

public final class StringTripleCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel paramParcel) {
    int i = SafeParcelReader.readObjectHeader(paramParcel);
    int j = 0;
    String str3 = null;
    String str2 = str3;
    String str1 = str2;
    while (paramParcel.dataPosition() < i) {
      int k = paramParcel.readInt();
      switch ((char)k) {
        default:
          SafeParcelReader.skipUnknownField(paramParcel, k);
          break;
        case 4:
          str3 = SafeParcelReader.readString(paramParcel, k);
          break;
        case 3:
          str1 = SafeParcelReader.readString(paramParcel, k);
          break;
        case 2:
          str2 = SafeParcelReader.readString(paramParcel, k);
          break;
        case 1:
          j = SafeParcelReader.readInt(paramParcel, k);
          break;
      } 
    } 
    SafeParcelReader.validateObjectHeader(paramParcel, i);
    // Arguments follow field order 1 to 4, and absent fields stay 0 or null, so a parcel with only
    // fields 1 and 3 yields DeviceInfo(j, null, str1, null).
    return new DeviceInfo(j, str2, str1, str3);
  }
  
  @Override
  public final Object[] newArray(int paramInt) {
    return new DeviceInfo[paramInt];
  }
}
