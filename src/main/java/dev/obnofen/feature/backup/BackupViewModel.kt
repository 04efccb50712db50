package dev.obnofen.feature.backup

import android.util.Log

internal fun logBackupLoadStage(stage: String, startedNanos: Long, outcome: String) {
    // Clamped at zero, then truncated to whole ms: 1_999_999 ns gives 1.
    val elapsedMs = (System.nanoTime() - startedNanos).coerceAtLeast(0L) / 1_000_000L
    // Log failures are swallowed so timing output never breaks a load stage.
    runCatching { Log.i("WinNsBackupLoad", "stage=$stage outcome=$outcome elapsedMs=$elapsedMs") }
}

/**
 * READY yields BAIDU_BROKER_UNAVAILABLE, the same issue as BROKER_UNAVAILABLE.
 */
internal fun BaiduConnectRequirement.issue(): BackupIssue = when (this) {
    BaiduConnectRequirement.READY -> BackupIssue.BAIDU_BROKER_UNAVAILABLE
    BaiduConnectRequirement.WINNS_LOGIN_REQUIRED -> BackupIssue.WINNS_LOGIN_REQUIRED
    BaiduConnectRequirement.APP_REVIEW_REQUIRED -> BackupIssue.BAIDU_APP_REVIEW_REQUIRED
    BaiduConnectRequirement.BROKER_UNAVAILABLE -> BackupIssue.BAIDU_BROKER_UNAVAILABLE
}
