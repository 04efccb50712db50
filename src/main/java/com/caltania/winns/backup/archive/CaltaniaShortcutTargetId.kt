/*
 * Names a shortcut target by a positive container id and a desktop file name that passes
 * isSafeDesktopFileName, written as "shortcut:<id>:<name>". The constructor throws on bad parts,
 * while parse returns null for text that toString could not have produced.
 */
package com.caltania.winns.backup.archive

class CaltaniaShortcutTargetId(
    val containerId: Int,
    val desktopFileName: String,
) {
    init {
        require(containerId > 0)
        require(isSafeDesktopFileName(desktopFileName))
    }

    override fun toString(): String = "shortcut:$containerId:$desktopFileName"

    override fun equals(other: Any?): Boolean =
        this === other ||
            other is CaltaniaShortcutTargetId &&
            containerId == other.containerId &&
            desktopFileName == other.desktopFileName

    override fun hashCode(): Int = 31 * containerId.hashCode() + desktopFileName.hashCode()

    companion object {
        // Expected form: "shortcut:<containerId>:<desktopFileName>"
        fun parse(value: String): CaltaniaShortcutTargetId? {
            if (!value.startsWith("shortcut:")) return null
            val separator = value.indexOf(':', "shortcut:".length)
            // An empty id, as in "shortcut::x", or an empty name, as in "shortcut:5:", is rejected
            // here.
            if (separator <= "shortcut:".length || separator == value.lastIndex) return null
            val rawContainerId = value.substring("shortcut:".length, separator)
            if (!rawContainerId.matches(Regex("[1-9][0-9]{0,9}"))) return null
            // Ten digits can exceed Int range, as with 9999999999, so toIntOrNull gives null and
            // parse returns null.
            val id = rawContainerId.toIntOrNull()?.takeIf { it > 0 } ?: return null
            if (id.toString() != rawContainerId) return null
            // Everything after the first colon past the prefix becomes the name, so later colons
            // stay in it unless isSafeDesktopFileName rejects them.
            val desktop = value.substring(separator + 1)
            if (!isSafeDesktopFileName(desktop)) return null
            return CaltaniaShortcutTargetId(id, desktop)
        }
    }
}
