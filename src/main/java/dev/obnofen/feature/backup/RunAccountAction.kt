/*
 * Runs a supplied suspending account action and returns its result unchanged.
 */
package dev.obnofen.feature.backup

internal class RunAccountAction(
    private val action: suspend () -> BackupAccountActionResult,
) {
    suspend operator fun invoke(): BackupAccountActionResult =
        action()
}
