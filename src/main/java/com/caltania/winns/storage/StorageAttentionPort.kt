/*
 * Declares the operations that storage-attention logic relies on: a change flow, per-task prompt
 * timestamps, listing pending needs, previewing and running cleanup, keeping installers, and
 * per-task dismiss, recheck and resume.
 */
package com.caltania.winns.storage

import dev.obnofen.core.domain.CacheCleanupPreview
import dev.obnofen.core.domain.StorageCleanupReport
import kotlinx.coroutines.flow.Flow

interface StorageAttentionPort {
    val changes: Flow<Unit>
    fun runtimeActive(): Boolean
    fun lastPromptAt(taskId: String): Long
    fun recordPrompt(taskId: String, atMillis: Long)
    suspend fun pending(): List<StorageAttentionNeed>
    suspend fun preview(taskId: String? = null): CacheCleanupPreview
    suspend fun clean(taskId: String?): StorageCleanupReport
    suspend fun keepInstallers()
    suspend fun dismiss(taskId: String): Unit?
    suspend fun recheck(taskId: String): Boolean
    suspend fun resume(taskId: String): Boolean
}
