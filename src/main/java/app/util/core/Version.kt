/*
 * Packs major, minor and patch, each 0 to 255, into one Int at 8 bits apiece, and bases ordering,
 * equality and hashing on that number.
 */
package app.util.core

class Version(
    private val major: Int,
    private val minor: Int,
    private val patch: Int
) : Comparable<Version> {

    private val packed: Int = packComponents(major, minor, patch)

    private fun packComponents(major: Int, minor: Int, patch: Int): Int {
        // A component such as 256 throws IllegalArgumentException while the object is being built.
        require(major in 0..MAX_COMPONENT_VALUE && minor in 0..MAX_COMPONENT_VALUE && patch in 0..MAX_COMPONENT_VALUE) {
            "Version components are out of range: $major.$minor.$patch"
        }

        // For 1.2.3 this gives 1*65536 + 2*256 + 3 = 66051.
        return (major shl (2 * SIZE_BITS)) +
                (minor shl (SIZE_BITS)) +
                (patch)
    }

    /**
     * Packed values stay within 0..16777215, so the difference cannot overflow; 1.2.3 against
     * 1.3.0 gives 66051 - 66304 = -253.
     */
    fun compareVersion(other: Version): Int =
        packed - other.packed

    override fun compareTo(other: Version): Int =
        compareVersion(other)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Version) return false
        return packed == other.packed
    }

    override fun hashCode(): Int =
        packed

    override fun toString(): String {
        return "$major.$minor.$patch"
    }

    companion object {
        @JvmField
        val ZERO: Version = zero()

        private const val MAX_COMPONENT_VALUE: Int = 0xff
        private const val SIZE_BITS: Int = 8

        private fun zero(): Version = Version(0, 0, 0)
    }

}
