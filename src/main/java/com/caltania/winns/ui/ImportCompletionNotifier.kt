/*
 * Finishes a successful import with a short toast chosen by whether the candidate is an installer,
 * a library refresh, then the import state reset and the completion callback.
 */
package com.caltania.winns.ui

import android.widget.Toast

internal class ImportCompletionNotifier(
    private val candidate: dev.obnofen.core.domain.ScannedGameCandidate,
    private val gameTitle: String,
    private val context: android.content.Context,
    private val gameLibrary: dev.obnofen.core.domain.GameLibraryPort,
    private val onImportComplete: () -> Unit,
    private val isImporting: androidx.compose.runtime.MutableState<Boolean>,
    private val activeCandidate: androidx.compose.runtime.MutableState<dev.obnofen.core.domain.ScannedGameCandidate?>,
) {
    suspend fun complete() {
        val msg = if (candidate.isInstaller) {
            "已为安装程序创建专属运行容器！请启动运行以完成安装。"
        } else {
            "已新建专属容器并导入《${gameTitle}》！"
        }

        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

        // The refresh runs before the state reset, so the importing flag stays true until the
        // library reload returns.
        gameLibrary.refresh()
        isImporting.value = false
        activeCandidate.value = null
        onImportComplete()
    }
}
