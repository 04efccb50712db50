/*
 * Reports whether an archive move is available; toString prints only that flag, leaving out
 * sourceRoot and reason.
 */
package dev.obnofen.feature.backup

import androidx.compose.runtime.Stable

@Stable data class GameArchiveMovePreview(
    val sourceRoot: String?,
    val moveAvailable: Boolean,
    val reason: String? = null,
) {
    override fun toString(): String =
        "GameArchiveMovePreview(sourceRoot=[REDACTED], moveAvailable=$moveAvailable)"
}
