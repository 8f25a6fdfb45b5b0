/*
 * Safe-parcelable pair of doubles, latitude and longitude, which writeToParcel writes as fields 2
 * and 3 between beginHeader and finishHeader.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;
import g6.AbstractSafeParcelable;
import t6.ImageUtils;

public final class LatLng extends AbstractSafeParcelable {
  public static final Parcelable.Creator<LatLng> CREATOR = new LatLngCreator();
  
  public double latitude;
  
  public double longitude;
  
  public LatLng() {}
  
  @Override
  public final void writeToParcel(Parcel paramParcel, int paramInt) {
    // The parameter is overwritten with the header start, which finishHeader takes back to close
    // the object.
    paramInt = ImageUtils.beginHeader(paramParcel, 20293);
    ImageUtils.writeDouble(paramParcel, 2, this.latitude);
    ImageUtils.writeDouble(paramParcel, 3, this.longitude);
    ImageUtils.finishHeader(paramParcel, paramInt);
  }
  
  /**
   * Arguments are latitude, then longitude.
   */
  public LatLng(double paramDouble1, double paramDouble2) {
    this.latitude = paramDouble1;
    this.longitude = paramDouble2;
  }
}
