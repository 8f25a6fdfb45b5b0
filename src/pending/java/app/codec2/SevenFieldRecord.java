/*
 * Safe-parcelable record of seven strings. writeToParcel opens one object header, writes textA
 * through textG as fields 2 through 8 in that order, and closes the header using the position that
 * beginHeader returned.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;
import g6.AbstractSafeParcelable;
import t6.ImageUtils;

public final class SevenFieldRecord extends AbstractSafeParcelable {
  public static final Parcelable.Creator<SevenFieldRecord> CREATOR = new SevenFieldCreator();
  
  public String textA;
  
  public String textB;
  
  public String textC;
  
  public String textD;
  
  public String textE;
  
  public String textF;
  
  public String textG;
  
  /**
   * Leaves every string null.
   */
  public SevenFieldRecord() {}
  
  @Override
  public final void writeToParcel(Parcel paramParcel, int paramInt) {
    // The flags parameter is replaced by the header start, so finishHeader can close this object.
    paramInt = ImageUtils.beginHeader(paramParcel, 20293);
    ImageUtils.writeString(paramParcel, 2, this.textA);
    ImageUtils.writeString(paramParcel, 3, this.textB);
    ImageUtils.writeString(paramParcel, 4, this.textC);
    ImageUtils.writeString(paramParcel, 5, this.textD);
    ImageUtils.writeString(paramParcel, 6, this.textE);
    ImageUtils.writeString(paramParcel, 7, this.textF);
    ImageUtils.writeString(paramParcel, 8, this.textG);
    ImageUtils.finishHeader(paramParcel, paramInt);
  }
  
  /**
   * Parameters map in order onto textA through textG.
   */
  public SevenFieldRecord(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7) {
    this.textA = paramString1;
    this.textB = paramString2;
    this.textC = paramString3;
    this.textD = paramString4;
    this.textE = paramString5;
    this.textF = paramString6;
    this.textG = paramString7;
  }
}
