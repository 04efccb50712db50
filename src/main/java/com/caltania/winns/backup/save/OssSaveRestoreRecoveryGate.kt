package com.caltania.winns.backup.save

import android.content.Context

/**
 * Gates runtime launch on pending save-publish recovery and reconciles that recovery at app start.
 */
object OssSaveRestoreRecoveryGate {
    /** Checks for a pending publish without taking the save-operation lease. */
    @JvmStatic
    fun runtimeLaunchAllowed(context: Context): Boolean =
        !publisher(context).hasPendingRecovery()

    /**
     * Recovery runs only while holding the save-operation lease. If another operation holds it,
     * the result is BLOCKED without touching files.
     */
    internal fun reconcileAtAppStart(context: Context): OssSavePublishRecovery {
        val lease = CaltaniaSaveRuntimeGate.tryBeginSaveOperation()
            ?: return OssSavePublishRecovery.BLOCKED
        return lease.use { publisher(context).recoverPending() }
    }

    private fun publisher(context: Context): OssSaveAtomicPublisher {
        val app = context.applicationContext
        return OssSaveAtomicPublisher(app.noBackupFilesDir.toPath(), app.filesDir.toPath())
    }
}
