package version

/**
 * Represents a version made of major, minor and patch components
 */
class Version(
    val major: Int,
    val minor: Int,
    val patch: Int
) : Comparable<Version> {
    /**
     * [major], [minor] and [patch] bytes of this version represented as one integer
     */
    val packedVersion: Int

    init {
        if (major < 0 || major > 255 || minor < 0 || minor > 255 || patch < 0 || patch > 255) {
            throw IllegalArgumentException("Version components are out of range: " +
                    "$major.$minor.$patch")
        }
        // Each component takes one byte, so 1.4.0 packs to 65536 + 1024 + 0 = 66560.
        packedVersion = major shl 16 or (minor shl 8) or patch
    }

    override fun compareTo(other: Version): Int {
        // Packed values stay within 0..16777215, so this subtraction cannot overflow.
        return packedVersion - other.packedVersion
    }

    override fun equals(other: Any?): Boolean {
        return this === other || (other is Version && packedVersion == other.packedVersion)
    }

    override fun hashCode(): Int {
        return packedVersion
    }

    override fun toString() = "$major.$minor.$patch"

    companion object {
        /**
         * Version 1.4.0
         */
        @JvmField
        val VERSION_1_4_0 = Version(1, 4, 0)
    }
}
