/*
 * Immutable record of four ints and one long that writes them as parcel fields 1 to 5 and is
 * restored by IntQuadLongCreator, which reads the same ids.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;

public final class IntQuadLongParcelable extends g6.a_2 {
    public static final Parcelable.Creator<IntQuadLongParcelable> CREATOR = new IntQuadLongCreator();
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;
    public final long longValue;

    /**
     * The long comes first in the parameter list even though it is written last, as field 5.
     */
    public IntQuadLongParcelable(long longValue, int first, int second, int third, int fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.longValue = longValue;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // Fields 1 to 5 are written inside one object header
        int beginObjectHeader = t6.xa_2.L(parcel, 20293);
        t6.xa_2.D(parcel, 1, this.first);
        t6.xa_2.D(parcel, 2, this.second);
        t6.xa_2.D(parcel, 3, this.third);
        t6.xa_2.D(parcel, 4, this.fourth);
        t6.xa_2.E(parcel, 5, this.longValue);
        // P takes the value that L returned, which closes the object after the last field.
        t6.xa_2.P(parcel, beginObjectHeader);
    }
}
