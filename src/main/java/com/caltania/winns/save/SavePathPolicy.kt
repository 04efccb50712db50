/*
 * Expands save-path templates by replacing {name} placeholders with context values, and judges
 * whether relative paths are acceptable. expand checks every placeholder first and returns on the
 * first unknown, missing or unsafe one. It substitutes only after that, then validates the whole
 * result again and converts it to forward slashes.
 */
package com.caltania.winns.save

import dev.obnofen.core.domain.catalog.SavePathContext

object SavePathPolicy {
    /**
     * Names must start with a letter and use only ASCII letters and digits; other braced text
     * stays unmatched and later fails safeRelativePath because braces are rejected.
     */
    private val placeholders = Regex("\\{([A-Za-z][A-Za-z0-9]*)\\}")

    fun expand(template: String, context: SavePathContext): SaveTemplateResult {
        val values = mapOf(
            "storeUserId" to context.storeUserId,
            "storeGameId" to context.storeGameId,
            "steamId64" to context.steamId64,
            "steamAccountId" to context.steamAccountId,
            "osUserName" to context.osUserName,
        )
        placeholders.findAll(template).forEach { match ->
            val name = match.groupValues[1]
            if (name !in values) return SaveTemplateResult.Unknown(name)
            val value = values.getValue(name)?.takeIf(String::isNotBlank)
                ?: return SaveTemplateResult.Missing(name)
            if (!safeSegment(value)) return SaveTemplateResult.Unsafe
            if (name in setOf("steamId64", "steamAccountId") &&
                value.any { !it.isDigit() }
            ) {
                return SaveTemplateResult.Unsafe
            }
        }
        // The !! holds because the loop has already returned on any null or blank value.
        val expanded = placeholders.replace(template) { values.getValue(it.groupValues[1])!! }
        return if (safeRelativePath(expanded, allowGlob = false)) {
            SaveTemplateResult.Expanded(expanded.replace('\\', '/'))
        } else {
            SaveTemplateResult.Unsafe
        }
    }

    fun safeRelativePath(value: String, allowGlob: Boolean): Boolean {
        if (value.isBlank() || value.length > 4096 || value != value.trim()) return false
        if (value.any { it.code < 32 }) return false
        val normalized = value.replace('\\', '/')
        if (normalized.startsWith('/')) return false
        if (normalized.any { it in ":%\$<>{}" }) return false
        // Rejects parent references and any segment ending in a space or dot other than a lone
        // dot, so "saves./x" fails while "./x" passes.
        if (normalized.split('/').any { part ->
                part == ".." || (part != "." && (part.endsWith(' ') || part.endsWith('.')))
            }
        ) return false
        if (!allowGlob && normalized.any { it in "*?[]" }) return false
        return true
    }

    private fun safeSegment(value: String): Boolean =
        value != "." && value != ".." && value.none { it == '/' || it == '\\' } && safeRelativePath(value, allowGlob = false)
}
