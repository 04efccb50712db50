/*
 * Completes a confirmed game deletion by asking the library port to delete in the action's mode,
 * then updating the caller's Compose state holders. On success it shows the returned message for
 * cloud migration or leaves via onBack; on failure it stops the deleting indicator and records an
 * error.
 */
package com.caltania.winns.gamedetail

import androidx.compose.runtime.MutableState
import com.caltania.winns.backup.WinNsBackupServices
import com.caltania.winns.library.CaltaniaGameLibraryPort
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.gamedetail.GameDeleteMode
import dev.obnofen.feature.gamedetail.GameDetailUiAction
import java.util.concurrent.CancellationException

internal suspend fun confirmDeleteGame(gameLibrary: CaltaniaGameLibraryPort, gameId: GameId, action: GameDetailUiAction, backupServices: WinNsBackupServices, onBack: () -> Unit, isDeleting: MutableState<Boolean>, deleteDialogVisible: MutableState<Boolean>, operationMessage: MutableState<String?>, operationError: MutableState<String?>) {
    try {
        // The cast throws for any other action kind, and the general catch below reports that as
        // an error.
        val deleteAction = action as GameDetailUiAction.ConfirmDelete
        val result = gameLibrary.deleteGame(gameId, deleteAction.mode, backupServices)
        if (result.isSuccess) {
            val message = result.getOrNull()
            isDeleting.value = false
            deleteDialogVisible.value = false
            // Only cloud migration stays on screen to show the result message; other modes
            // navigate back.
            if (deleteAction.mode == GameDeleteMode.MIGRATE_TO_CLOUD) {
                operationMessage.value = message
            } else {
                onBack()
            }
        }
        // A failed result does not throw, so its exception is read here; the dialog stays open on
        // this path.
        val error = result.exceptionOrNull()
        if (error != null) {
            isDeleting.value = false
            operationError.value = error.message ?: "操作失败"
        }
    } catch (e: CancellationException) {
        throw e
    } catch (error: Exception) {
        isDeleting.value = false
        operationError.value = error.message ?: "操作失败"
    }
}
