/*
 * Maps a loosely typed map onto a CatalogRunProfile field by field, and returns null for a null
 * map. Missing text fields become empty strings, and the two optional text fields become null when
 * blank. Numbers and booleans go through lenient converters that yield null when a value cannot be
 * read.
 */
package dev.obnofen.data.catalog

import dev.obnofen.core.domain.catalog.CatalogRunProfile

/**
 * Converts untyped profile maps into the shared runtime model.
 */
internal object CatalogRunProfileParser {
    fun parse(raw: Map<*, *>?): CatalogRunProfile? {
        raw ?: return null
        return CatalogRunProfile(
            connectionType = raw.text("connectionType"),
            capabilityFamily = raw.text("capabilityFamily").ifBlank { null },
            protocolMode = raw.text("protocolMode"),
            connectionScenario = raw.text("connectionScenario"),
            sourceDeviceType = raw.text("sourceDeviceType"),
            mode = raw.text("mode"),
            graphicsApi = raw.text("graphicsApi"),
            resolution = raw.text("resolution"),
            frameRateTarget = raw.integer("frameRateTarget"),
            hdrPreferred = raw.boolean("hdrPreferred"),
            fallbackMode = raw.text("fallbackMode"),
            vsyncPreferred = raw.boolean("vsyncPreferred"),
            turnRequiredTransport = raw.boolean("turnRequiredTransport"),
            sourceProfileId = raw.text("sourceProfileId").ifBlank { null },
        )
    }

    private fun Map<*, *>.text(key: String): String = get(key)?.toString().orEmpty()

    /**
     * Numbers are truncated by toInt, so 59.9 gives 59; strings must parse as whole integers, so
     * "60.0" gives null.
     */
    private fun Map<*, *>.integer(key: String): Int? = when (val value = get(key)) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    /**
     * Nonzero numbers are true; strings are trimmed and lowercased, so " Yes " is true and "maybe"
     * is null.
     */
    private fun Map<*, *>.boolean(key: String): Boolean? = when (val value = get(key)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "true", "1", "yes", "on" -> true
            "false", "0", "no", "off" -> false
            else -> null
        }
        else -> null
    }
}
