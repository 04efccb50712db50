package com.caltania.winns.storage

import kotlinx.coroutines.flow.Flow

interface StorageAttentionPort {
    val changes: Flow<StorageAttentionResult>
    fun runtimeActive(): Boolean
    fun lastPromptAt(taskId: String): Long
    fun recordPrompt(taskId: String, atMillis: Long)
    suspend fun pending(): StorageAttentionResult
    /**
     * A null taskId means no specific task.
     */
    suspend fun preview(taskId: String? = null): StorageAttentionResult
    /**
     * Every action returns a fresh StorageAttentionResult rather than Unit.
     */
    suspend fun clean(taskId: String): StorageAttentionResult
    suspend fun keepInstallers(): StorageAttentionResult
    suspend fun dismiss(taskId: String): StorageAttentionResult
    suspend fun recheck(taskId: String): StorageAttentionResult
    suspend fun resume(taskId: String): StorageAttentionResult
}
