/*
 * Names a restore destination by a positive container number and a drive letter from D to Y. It
 * has value equality and a text form that parse reads back.
 */
package com.caltania.winns.backup.archive

class RestoreDestinationSelectionId(val containerId: Int, val driveLetter: Char) {
    init {
        require(containerId > 0)
        // 'D' until 'Z' excludes Z, matching the [D-Y] class in FORMAT.
        require(driveLetter in 'D' until 'Z')
    }

    override fun toString(): String = "container:$containerId:drive:$driveLetter"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RestoreDestinationSelectionId) return false
        if (containerId != other.containerId) return false
        return driveLetter == other.driveLetter
    }

    override fun hashCode(): Int = containerId.hashCode() * 31 + driveLetter.hashCode()

    companion object {
        // Up to ten digits may exceed Int.MAX_VALUE. For 9999999999, toIntOrNull returns null and
        // parse rejects the text.
        private val FORMAT = Regex("container:([1-9][0-9]{0,9}):drive:([D-Y])")
        fun parse(value: String): RestoreDestinationSelectionId? {
            val match = FORMAT.matchEntire(value) ?: return null
            val containerId = match.groupValues[1].toIntOrNull()?.takeIf { it > 0 } ?: return null
            // Reject forms that would not round-trip through toString()
            if (containerId.toString() != match.groupValues[1]) return null
            return RestoreDestinationSelectionId(containerId, match.groupValues[2].single())
        }
    }
}
