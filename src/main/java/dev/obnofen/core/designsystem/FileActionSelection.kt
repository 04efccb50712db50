package dev.obnofen.core.designsystem

internal class FileActionSelection(
    private val closeMenu: () -> Unit,
    private val onFileAction: (String, Int) -> Unit,
    private val file: HandheldFileItem,
) : (HandheldSpinnerItem) -> Unit {
    override fun invoke(action: HandheldSpinnerItem): Unit {
        // The menu is closed before the chosen action is dispatched for this file.
        closeMenu()
        onFileAction(file.key, action.key.toInt())
    }
}
