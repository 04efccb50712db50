package com.caltania.winns.backup.save

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.caltania.winns.backup.WinNsBackupServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext

import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the process alive while prepared cloud-save operations (upload
 * or restore) run. Operations run one at a time, because each one holds the save-operation lease,
 * in a process-wide scope through [WinNsBackupServices.resumePreparedOssSaveOperation]. A deferred
 * operation stays pending in the operation store and is resumed at the next start.
 */
internal class OssCloudSaveTransferService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = notification(this, "正在同步云存档", ongoing = true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(RUNNING_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(RUNNING_NOTIFICATION_ID, notification)
        }
        // The queue may already be drained, or be waiting for the backup services, when the start
        // arrives; the worker starts the service again when it runs.
        if (synchronized(lock) { worker?.isActive != true }) stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "winns-oss-save-transfer"
        private const val RUNNING_NOTIFICATION_ID = 18430
        private const val RESULT_NOTIFICATION_ID = 18431

        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val lock = Any()
        private val queued = LinkedHashSet<OssSaveOperationId>()
        private var services: WinNsBackupServices? = null
        private var worker: Job? = null

        /** The operation the worker runs now: it is still pending in the store, and is not queued again. */
        private var running: OssSaveOperationId? = null

        /**
         * Queues a prepared operation. False when the foreground service cannot be started; the
         * caller then cancels the operation. Before the backup services are known (see
         * [resumeEligible]) the id only waits in the queue.
         */
        fun enqueue(context: Context, operationId: OssSaveOperationId): Boolean {
            val app = context.applicationContext
            val ready = synchronized(lock) {
                if (operationId != running) queued += operationId
                services != null
            }
            if (!ready) return true
            if (!startService(app)) {
                synchronized(lock) { queued -= operationId }
                return false
            }
            ensureWorker(app)
            return true
        }

        /** Resumes every pending operation of the signed-in account, in the store's order. */
        fun resumeEligible(context: Context, backupServices: WinNsBackupServices) {
            val app = context.applicationContext
            synchronized(lock) {
                services = backupServices
                queued += backupServices.pendingOssSaveOperationIds() - setOfNotNull(running)
                if (queued.isEmpty()) return
            }
            if (startService(app)) ensureWorker(app)
        }

        /**
         * Drops the queue and cancels the running operation, then waits until it has stopped, so
         * no work of the old account continues across sign-out.
         */
        suspend fun stopAndAwaitForAccountBoundary(): Boolean {
            val running = synchronized(lock) {
                queued.clear()
                worker?.also { it.cancel() }
            }
            running?.join()
            return true
        }

        private fun ensureWorker(app: Context) {
            synchronized(lock) {
                if (worker?.isActive == true) return
                val backupServices = services ?: return
                worker = scope.launch { drain(app, backupServices) }
            }
        }

        private suspend fun drain(app: Context, backupServices: WinNsBackupServices) {
            val self = currentCoroutineContext()[Job]
            try {
                while (true) {
                    // The worker clears itself under the lock when the queue is empty, so a later
                    // enqueue always starts a new one.
                    val operationId = synchronized(lock) {
                        running = queued.firstOrNull()?.also { queued.remove(it) }
                        running ?: run {
                            worker = null
                            null
                        }
                    } ?: break
                    val text = try {
                        when (backupServices.resumePreparedOssSaveOperation(operationId)) {
                            is OssSaveOperationExecutionResult.Succeeded -> "云存档同步已完成"
                            is OssSaveOperationExecutionResult.Failed -> "云存档同步失败，请打开 winNS 查看"
                            is OssSaveOperationExecutionResult.Deferred -> "云存档同步已暂停，将在下次启动 winNS 时继续"
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        "云存档同步中断，将在下次启动 winNS 时继续"
                    }
                    app.getSystemService(NotificationManager::class.java)
                        ?.notify(RESULT_NOTIFICATION_ID, notification(app, text, ongoing = false))
                }
            } finally {
                val idle = synchronized(lock) {
                    if (worker === self) {
                        worker = null
                        running = null
                    }
                    worker == null
                }
                if (idle) app.stopService(Intent(app, OssCloudSaveTransferService::class.java))
            }
        }

        private fun startService(app: Context): Boolean =
            try {
                app.startForegroundService(Intent(app, OssCloudSaveTransferService::class.java))
                true
            } catch (_: Exception) {
                // Background start limits or a missing manifest entry refuse the service.
                false
            }

        private fun notification(context: Context, text: String, ongoing: Boolean): Notification {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "云存档同步", NotificationManager.IMPORTANCE_LOW),
            )
            return Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("winNS 云存档")
                .setContentText(text)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .build()
        }
    }
}
