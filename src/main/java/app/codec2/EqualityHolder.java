/*
 * Final class that overrides equals and hashCode; both methods throw instead of returning a value.
 */
package app.codec2;

public final class EqualityHolder {
    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        throw null;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        throw null;
    }
}
