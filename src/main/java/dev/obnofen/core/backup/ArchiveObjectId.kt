package dev.obnofen.core.backup

/**
 * Identifies an object using only lowercase letters, digits, dot, underscore,
 * and hyphen, eliminating case-insensitive collisions.
 */
@JvmInline
value class ArchiveObjectId(val value: String) {
    /**
     * Construction fails unless the value matches the stable-id pattern.
     */
    init {
        requireStableId("ArchiveObjectId", value)
    }

    override fun toString(): String = value
}
