/*
 * Computes where D-pad focus lands next on two Game Center screens: a detail view and a catalog
 * grid. Both functions are pure. Each takes the current target, a direction, and counts describing
 * what is on screen, then returns the next target, or the current one when no move applies. Detail
 * focus runs from Back to Video, the gallery strip, the primary action and a profile grid
 * `columns` wide, skipping any section that is absent. Catalog focus moves between a navigation
 * list, an optional search field and a game grid, while focusToken turns free-form strings into
 * fixed-length hex tokens.
 */
package dev.obnofen.feature.gamecenter

import dev.obnofen.input.controller.FocusDirection
import java.security.MessageDigest

fun moveDetailFocus(
    current: DetailFocusTarget,
    direction: FocusDirection,
    profileCount: Int,
    hasVideo: Boolean,
    galleryCount: Int,
    hasPrimaryAction: Boolean,
    columns: Int,
): DetailFocusTarget = when (current) {
    // From Back, DOWN or RIGHT enters the first section present, in screen order; UP and LEFT keep
    // focus on Back.
    DetailFocusTarget.Back -> when (direction) {
        FocusDirection.DOWN,
        FocusDirection.RIGHT,
        -> when {
            hasVideo -> DetailFocusTarget.Video
            galleryCount > 0 -> DetailFocusTarget.GalleryImage(0)
            hasPrimaryAction -> DetailFocusTarget.PrimaryAction
            profileCount > 0 -> DetailFocusTarget.Profile(0)
            else -> current
        }
        else -> current
    }

    DetailFocusTarget.Video -> when (direction) {
        FocusDirection.UP,
        FocusDirection.LEFT,
        -> DetailFocusTarget.Back

        FocusDirection.DOWN,
        FocusDirection.RIGHT,
        -> when {
            galleryCount > 0 -> DetailFocusTarget.GalleryImage(0)
            hasPrimaryAction -> DetailFocusTarget.PrimaryAction
            profileCount > 0 -> DetailFocusTarget.Profile(0)
            else -> current
        }
    }

    is DetailFocusTarget.GalleryImage -> when (direction) {
        // LEFT walks back through the gallery; from the first image it leaves to Video, or to Back
        // when there is no video.
        FocusDirection.LEFT -> when {
            current.index > 0 -> DetailFocusTarget.GalleryImage(current.index - 1)
            hasVideo -> DetailFocusTarget.Video
            else -> DetailFocusTarget.Back
        }

        FocusDirection.RIGHT -> when {
            // At the last image, for example index 3 with galleryCount 4, RIGHT moves on to the
            // primary action or the first profile.
            current.index < galleryCount - 1 -> DetailFocusTarget.GalleryImage(current.index + 1)
            hasPrimaryAction -> DetailFocusTarget.PrimaryAction
            profileCount > 0 -> DetailFocusTarget.Profile(0)
            else -> current
        }

        FocusDirection.DOWN -> when {
            hasPrimaryAction -> DetailFocusTarget.PrimaryAction
            profileCount > 0 -> DetailFocusTarget.Profile(0)
            else -> current
        }

        // UP from any gallery image goes to Video or Back, not to a neighbouring image.
        FocusDirection.UP -> when {
            hasVideo -> DetailFocusTarget.Video
            else -> DetailFocusTarget.Back
        }
    }

    DetailFocusTarget.PrimaryAction -> when (direction) {
        FocusDirection.UP -> when {
            galleryCount > 0 -> DetailFocusTarget.GalleryImage(0)
            hasVideo -> DetailFocusTarget.Video
            else -> DetailFocusTarget.Back
        }

        // LEFT from the primary action lands on the last gallery image, the one beside it, rather
        // than the first.
        FocusDirection.LEFT -> when {
            galleryCount > 0 -> DetailFocusTarget.GalleryImage(galleryCount - 1)
            hasVideo -> DetailFocusTarget.Video
            else -> DetailFocusTarget.Back
        }

        FocusDirection.DOWN,
        FocusDirection.RIGHT,
        -> if (profileCount > 0) DetailFocusTarget.Profile(0) else current
    }

    is DetailFocusTarget.Profile -> when (direction) {
        // LEFT and RIGHT step one index through the profile list without stopping at row edges;
        // they stop only at the ends of the list.
        FocusDirection.LEFT ->
            if (current.index > 0) DetailFocusTarget.Profile(current.index - 1) else current

        FocusDirection.RIGHT ->
            if (current.index < profileCount - 1) DetailFocusTarget.Profile(current.index + 1) else current

        // UP moves one row while a row exists above: with columns 3, index 4 goes to 1, while
        // index 2 leaves the grid for the nearest section above.
        FocusDirection.UP -> when {
            current.index >= columns -> DetailFocusTarget.Profile(current.index - columns)
            hasPrimaryAction -> DetailFocusTarget.PrimaryAction
            galleryCount > 0 -> DetailFocusTarget.GalleryImage(0)
            hasVideo -> DetailFocusTarget.Video
            else -> DetailFocusTarget.Back
        }

        // DOWN stays put when the slot below is past the end: index 2 with columns 3 and
        // profileCount 4 gives 5, which is out of range.
        FocusDirection.DOWN -> {
            val next = current.index + columns
            if (next < profileCount) DetailFocusTarget.Profile(next) else current
        }
    }
}

fun moveCatalogFocus(
    current: CatalogFocusTarget,
    direction: FocusDirection,
    navigationKeys: List<String>,
    selectedNavigationKey: String,
    gameCount: Int,
    columns: Int,
    searchActive: Boolean,
): CatalogFocusTarget {
    // An empty key list becomes a single "search" key, so indexing and first() below cannot fail.
    val safeNavigationKeys = navigationKeys.ifEmpty { listOf("search") }
    // A selected key missing from the list falls back to the first key; this is where LEFT from
    // the grid's first column returns.
    val safeSelectedNavigation = selectedNavigationKey.takeIf { it in safeNavigationKeys }
        ?: safeNavigationKeys.first()
    // Columns below 1 count as 1, so the modulo and the row steps never divide by zero or stall.
    val safeColumns = columns.coerceAtLeast(1)

    return when (current) {
        is CatalogFocusTarget.Navigation -> when (direction) {
            FocusDirection.UP -> {
                // A key that is not found gives -1, which is clamped to 0, so UP then picks the
                // first key and DOWN picks the second.
                val index = safeNavigationKeys.indexOf(current.key).coerceAtLeast(0)
                // Clamping keeps UP at the top and DOWN at the bottom of the list instead of
                // wrapping.
                CatalogFocusTarget.Navigation(safeNavigationKeys[(index - 1).coerceAtLeast(0)])
            }

            FocusDirection.DOWN -> {
                val index = safeNavigationKeys.indexOf(current.key).coerceAtLeast(0)
                CatalogFocusTarget.Navigation(
                    safeNavigationKeys[(index + 1).coerceAtMost(safeNavigationKeys.lastIndex)],
                )
            }

            FocusDirection.RIGHT -> when {
                searchActive -> CatalogFocusTarget.SearchField
                gameCount > 0 -> CatalogFocusTarget.Game(0)
                else -> current
            }

            FocusDirection.LEFT -> current
        }

        CatalogFocusTarget.SearchField -> when (direction) {
            FocusDirection.LEFT -> CatalogFocusTarget.Navigation("search")
            FocusDirection.DOWN -> if (gameCount > 0) CatalogFocusTarget.Game(0) else current
            FocusDirection.RIGHT, FocusDirection.UP -> current
        }

        is CatalogFocusTarget.Game -> when (direction) {
            // Only the first column leaves the grid on LEFT: with 4 columns, index 8 goes to the
            // selected navigation key, while index 5 goes to 4.
            FocusDirection.LEFT -> if (current.index % safeColumns == 0) {
                CatalogFocusTarget.Navigation(safeSelectedNavigation)
            } else {
                CatalogFocusTarget.Game(current.index - 1)
            }

            FocusDirection.RIGHT ->
                if (current.index % safeColumns < safeColumns - 1 && current.index + 1 < gameCount) {
                    CatalogFocusTarget.Game(current.index + 1)
                } else {
                    current
                }

            FocusDirection.UP -> when {
                // UP from the top row reaches the search field only while search is active.
                current.index >= safeColumns -> CatalogFocusTarget.Game(current.index - safeColumns)
                searchActive -> CatalogFocusTarget.SearchField
                else -> current
            }

            FocusDirection.DOWN -> {
                val next = current.index + safeColumns
                if (next < gameCount) CatalogFocusTarget.Game(next) else current
            }
        }
    }
}

/**
 * Hashes the UTF-8 bytes with SHA-256 and writes each byte as two lowercase hex digits, giving a
 * 64-character token. Masking with 0xff turns a negative byte such as -1 into 255, written "ff",
 * and padStart turns 10 into "0a".
 */
internal fun String.focusToken(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(encodeToByteArray())
    return digest.joinToString(separator = "") { byte ->
        (byte.toInt() and 0xff).toString(HexRadix).padStart(HexByteWidth, '0')
    }
}

private const val HexRadix = 16
private const val HexByteWidth = 2
