/*
 * Holds a single effect, a request to open storage management.
 */
package com.caltania.winns.storage

enum class StorageAttentionEffect { OPEN_STORAGE_MANAGEMENT }
