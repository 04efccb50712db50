package dev.obnofen.core.designsystem

/**
 * Opens the given file by its key when invoked.
 */
internal class FileOpenAction(
    private val onOpen: (String) -> Unit,
    private val file: HandheldFileItem,
) : () -> Unit {
    override fun invoke(): Unit {
        onOpen(file.key)
    }
}
