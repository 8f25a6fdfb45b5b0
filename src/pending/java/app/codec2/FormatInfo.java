/*
 * Wraps one EncodedValue taken from the b slot of an l2.d_2 builder; equality and hashing depend
 * only on that value.
 */
package app.codec2;

import java.util.Arrays;

public final class FormatInfo {
    public final EncodedValue format;

    public FormatInfo(l2.d_2 builder) {
        this.format = (EncodedValue) builder.b;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FormatInfo)) {
            return false;
        }
        FormatInfo other = (FormatInfo) obj;
        return f6.m_2.a(this.format, other.format);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Hashes a one-element array, so a null format gives 31 * 1 + 0 = 31.
        return Arrays.hashCode(new Object[]{this.format});
    }
}
