/*
 * Immutable pair of doubles that writes itself as fields 1 and 2 of one parcel object and is
 * restored through DoublePairCreator.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;

public final class DoublePairParcelable extends g6.a_2 {
    public static final Parcelable.Creator<DoublePairParcelable> CREATOR = new DoublePairCreator();
    public final double first;
    public final double second;

    public DoublePairParcelable(double first, double second) {
        this.first = first;
        this.second = second;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // Fields 1 and 2 are written inside one object header
        int beginObjectHeader = t6.xa_2.L(parcel, 20293);
        t6.xa_2.C(parcel, 1, this.first);
        t6.xa_2.C(parcel, 2, this.second);
        // P receives the value that L returned, so every field write has to sit between these two
        // calls.
        t6.xa_2.P(parcel, beginObjectHeader);
    }
}
