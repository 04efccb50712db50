package dev.obnofen.core.designsystem

/**
 * Opens the given file when invoked.
 */
internal class FileOpenAction(
    private val onOpen: (HandheldFileItem) -> Unit,
    private val file: HandheldFileItem,
) : () -> Unit {
    override fun invoke(): Unit {
        onOpen(file)
    }
}
