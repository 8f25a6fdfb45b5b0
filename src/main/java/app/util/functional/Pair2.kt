/*
 * Holds two values in read-only fields, with equality and hashing based on both members, so a pair
 * can serve as a map or set key.
 */
package app.util.functional

import java.io.Serializable

internal class Pair2<out A, out B>(
    val first: A,
    val second: B
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Pair2<*, *>) return false

        if (this.first != other.first) return false
        if (this.second != other.second) return false

        return true
    }

    override fun hashCode(): Int {
        // A null member counts as 0; for example, member hashes 1 and 2 give 31 * 1 + 2 = 33.
        var result = first?.hashCode() ?: 0
        result = 31 * result + (second?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "($first, $second)"
}
