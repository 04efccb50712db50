/*
 * Describes a task that is short of storage, with its required and available bytes.
 */
package com.caltania.winns.storage

data class StorageAttentionNeed(
    val taskId: String,
    val title: String,
    val requiredBytes: Long,
    val availableBytes: Long,
)
