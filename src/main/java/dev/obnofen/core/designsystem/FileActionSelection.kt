/*
 * Closes the menu, then reports the picked spinner entry to onFileAction as the file's matching
 * action.
 */
package dev.obnofen.core.designsystem

internal class FileActionSelection(
    private val closeMenu: () -> Unit,
    private val onFileAction: (HandheldFileItem, HandheldUtilityAction) -> Unit,
    private val file: HandheldFileItem,
) : (HandheldSpinnerItem) -> Unit {
    override fun invoke(action: HandheldSpinnerItem): Unit {
        closeMenu()
        // Compares each action id's toString() to the entry key; first throws when nothing
        // matches.
        onFileAction(file, file.actions.first { it.id.toString() == action.key })
    }
}
