/*
 * Turns a container-creation callback into a suspended coroutine result, which may be null.
 */
package com.caltania.winns.backup.archive

import com.caltania.container.Container

internal class CreateDedicatedContainerCallback(
    private val continuation: kotlinx.coroutines.CancellableContinuation<Container?>,
) : com.caltania.core.Callback<Container?> {
    override fun call(created: Container?) {
        if (created != null) {
            // Symlinks are set up before resuming, so the resumed coroutine receives a prepared
            // container.
            com.caltania.core.WineUtils.createDosdevicesSymlinks(created, true)
        }
        // 协程已不再活跃时忽略回调,避免重复 resume。
        if (continuation.isActive) {
            continuation.resumeWith(Result.success(created))
        }
    }
}
