/*
 * Safe-parcelable record holding an int count and a String label. writeToParcel writes them as
 * fields 2 and 3 inside one object header.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;
import g6.AbstractSafeParcelable;
import t6.ImageUtils;

public final class IntStringRecord extends AbstractSafeParcelable {
  public static final Parcelable.Creator<IntStringRecord> CREATOR = new IntStringCreator();
  
  public int count;
  
  public String label;
  
  public IntStringRecord() {}
  
  @Override
  public final void writeToParcel(Parcel paramParcel, int paramInt) {
    // The flags parameter is overwritten with the header start, which finishHeader takes back to
    // close the object.
    paramInt = ImageUtils.beginHeader(paramParcel, 20293);
    ImageUtils.writeInt(paramParcel, 2, this.count);
    ImageUtils.writeString(paramParcel, 3, this.label);
    ImageUtils.finishHeader(paramParcel, paramInt);
  }
  
  public IntStringRecord(String paramString, int paramInt) {
    this.count = paramInt;
    this.label = paramString;
  }
}
