/*
 * Reacts to storage-attention effects emitted through the activity: the storage-management effect
 * opens the system internal-storage settings, and a long toast is shown when that screen cannot be
 * started.
 */
package com.caltania.winns

import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import com.caltania.winns.storage.StorageAttentionEffect

internal class WinNsStorageAttentionEffects(
    private val activity: WinNsActivity,
) {
    suspend fun run() {
        activity.storageAttention.effects.collect { effect ->
            when (effect) {
                StorageAttentionEffect.OPEN_STORAGE_MANAGEMENT -> {
                    // runCatching keeps an exception from startActivity, such as no activity
                    // handling the intent, from stopping the collection; it only marks failure.
                    val opened = runCatching {
                        activity.startActivity(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
                    }.isSuccess
                    if (!opened) {
                        Toast.makeText(
                            activity,
                            "请在系统设置中管理存储空间",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }
}
