/*
 * Maps domain library records to the display models the library screen shows. Each game gets a
 * compatibility label and tone chosen by its kind, plus readable size and play-time text, and each
 * group gets a member count. Numbers are formatted with Locale.US, so the decimal separator is
 * always a point.
 */
package dev.obnofen.feature.library

import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.domain.LibraryGameGroup
import dev.obnofen.core.domain.LibraryGameKind
import java.util.Locale

/**
 * Both `when` blocks cover every LibraryGameKind, so adding a kind stops compilation here until it
 * is given a label and a tone.
 */
fun LibraryGame.toLibraryItem(): GameItemUi {
    val compatibility = when (kind) {
        LibraryGameKind.SHORTCUT -> CompatibilityLabel.NOT_TESTED
        LibraryGameKind.CONTAINER_DESKTOP -> CompatibilityLabel.EXPERIMENTAL
    }
    val tone = when (kind) {
        LibraryGameKind.SHORTCUT -> CompatibilityTone.NEUTRAL
        LibraryGameKind.CONTAINER_DESKTOP -> CompatibilityTone.CAUTION
    }
    return GameItemUi(
        id = id,
        title = title,
        entryPoint = entryPoint,
        architecture = architecture,
        compatibility = compatibility,
        compatibilityTone = tone,
        sizeLabel = formatBytes(sizeBytes),
        favorite = favorite,
        importedCopyPresent = true,
        playTimeLabel = formatDuration(totalPlayTimeMillis),
        coverUrl = coverUrl,
    )
}

/**
 * Whole minutes are counted and any remainder is dropped. For example, 59,999 ms gives "Not
 * played", 2,700,000 ms gives "45 min", and 5,400,000 ms gives 90 minutes, which prints as "1.5
 * h".
 */
private fun formatDuration(ms: Long): String {
    val minutes = ms / 60_000
    return when {
        minutes < 1 -> "Not played"
        minutes < 60 -> "$minutes min"
        else -> String.format(Locale.US, "%.1f h", minutes / 60.0)
    }
}

fun LibraryGameGroup.toUi(): GameGroupUi = GameGroupUi(
    id = id,
    name = name,
    gameCount = gameIds.size,
    gameIds = gameIds,
)

// Sizes from 0.1 GiB upward are shown in GB, smaller ones in MB.
fun formatBytes(bytes: Long): String {
    // 1,073,741,824 bytes is one GiB. For example, 52,428,800 bytes is about 0.049 GiB, so it
    // falls to the MB branch and prints "50 MB".
    val gib = bytes / 1_073_741_824.0
    return when {
        gib >= 0.1 -> String.format(Locale.US, "%.1f GB", gib)
        else -> String.format(Locale.US, "%.0f MB", bytes / 1_048_576.0)
    }
}
