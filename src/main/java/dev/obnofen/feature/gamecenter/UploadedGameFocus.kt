/*
 * Computes the next focus target on the uploaded-games screen from the current target and a
 * direction. The screen has a rail of string keys, a row-major game grid of the given width, and
 * an empty-state placeholder. Rail moves clamp at both ends. Leaving the grid's left column always
 * lands on selectedRailKey, whatever rail key was focused before. Grid moves past an edge keep the
 * current target, and nothing is stored between calls.
 */
package dev.obnofen.feature.gamecenter

import dev.obnofen.input.controller.FocusDirection

fun moveUploadedFocus(
    current: UploadedFocusTarget,
    direction: FocusDirection,
    railKeys: List<String>,
    selectedRailKey: String,
    gameCount: Int,
    columns: Int,
): UploadedFocusTarget =
    when (current) {
        is UploadedFocusTarget.Rail -> when (direction) {
            FocusDirection.UP -> UploadedFocusTarget.Rail(previousKey(railKeys, current.key))
            FocusDirection.DOWN -> UploadedFocusTarget.Rail(nextKey(railKeys, current.key))
            // Moving right from the rail enters the first game, or the empty state when there are
            // no games.
            FocusDirection.RIGHT -> if (gameCount > 0) UploadedFocusTarget.Game(0) else UploadedFocusTarget.EmptyState
            FocusDirection.LEFT -> current
        }
        is UploadedFocusTarget.Game -> when (direction) {
            // With columns = 3, index 3 sits in column 0 and goes back to the rail, while index 4
            // moves to 3.
            FocusDirection.LEFT -> if (current.index % columns == 0) {
                UploadedFocusTarget.Rail(selectedRailKey)
            } else {
                UploadedFocusTarget.Game(current.index - 1)
            }
            // With columns = 3 and gameCount = 5, index 4 stays because 5 is not below 5, and
            // index 2 stays because it is already the last column.
            FocusDirection.RIGHT -> if (current.index % columns < columns - 1 && current.index + 1 < gameCount) {
                UploadedFocusTarget.Game(current.index + 1)
            } else {
                current
            }
            // With columns = 3, index 4 moves up to 1, while index 1 is in the top row and stays.
            FocusDirection.UP -> if (current.index >= columns) {
                UploadedFocusTarget.Game(current.index - columns)
            } else {
                current
            }
            // With columns = 3 and gameCount = 5, index 1 moves down to 4, but index 2 stays
            // because 5 is not below 5.
            FocusDirection.DOWN -> if (current.index + columns < gameCount) {
                UploadedFocusTarget.Game(current.index + columns)
            } else {
                current
            }
        }
        // From the empty state only LEFT goes anywhere, returning to the selected rail key.
        UploadedFocusTarget.EmptyState -> when (direction) {
            FocusDirection.LEFT -> UploadedFocusTarget.Rail(selectedRailKey)
            FocusDirection.UP, FocusDirection.DOWN, FocusDirection.RIGHT -> current
        }
    }

private fun previousKey(railKeys: List<String>, current: String): String {
    // An empty rail always falls back to the fixed key "search".
    if (railKeys.isEmpty()) return "search"
    // A key missing from the list gives indexOf -1, which is clamped to 0, so moving up then
    // returns the first key.
    val currentIndex = railKeys.indexOf(current).coerceAtLeast(0)
    val targetIndex = (currentIndex - 1).coerceAtLeast(0)
    return railKeys[targetIndex]
}

private fun nextKey(railKeys: List<String>, current: String): String {
    if (railKeys.isEmpty()) return "search"
    val currentIndex = railKeys.indexOf(current).coerceAtLeast(0)
    // The index is clamped to the last key, so with keys [a, b], moving down from b stays on b.
    val targetIndex = (currentIndex + 1).coerceAtMost(railKeys.lastIndex)
    return railKeys[targetIndex]
}
