/*
 * Immutable record of seven strings that writes them in declaration order as parcel fields 1 to 7
 * inside one object and is restored through SevenStringCreator.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;

public final class SevenStringParcelable extends g6.a_2 {
    public static final Parcelable.Creator<SevenStringParcelable> CREATOR = new SevenStringCreator();
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;
    public final String fifth;
    public final String sixth;
    public final String seventh;

    /**
     * Parameters map one-to-one onto fields in the same order, which matches field ids 1 to 7.
     */
    public SevenStringParcelable(String first, String second, String third, String fourth, String fifth, String sixth, String seventh) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
        this.seventh = seventh;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // Fields 1 to 7 are written inside one object header
        int beginObjectHeader = t6.xa_2.L(parcel, 20293);
        t6.xa_2.G(parcel, 1, this.first);
        t6.xa_2.G(parcel, 2, this.second);
        t6.xa_2.G(parcel, 3, this.third);
        t6.xa_2.G(parcel, 4, this.fourth);
        t6.xa_2.G(parcel, 5, this.fifth);
        t6.xa_2.G(parcel, 6, this.sixth);
        t6.xa_2.G(parcel, 7, this.seventh);
        // P takes the value that L returned and has to follow the last field write.
        t6.xa_2.P(parcel, beginObjectHeader);
    }
}
