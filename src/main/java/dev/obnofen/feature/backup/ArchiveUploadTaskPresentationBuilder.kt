/*
 * Turns optional live upload telemetry and a confirmed stored-byte count into the texts and
 * progress fraction for an upload task. The status follows the phase, unless the detail message
 * mentions 断点. The detail falls back to a per-phase default and gains a speed suffix only while
 * uploading.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.task.ArchiveUploadLivePhase
import dev.obnofen.core.backup.task.TaskLiveTelemetry

/**
 * 归档上传任务展示辅助函数。
 */
fun archiveUploadTaskPresentation(
    live: TaskLiveTelemetry?,
    confirmedStoredBytes: Long,
): ArchiveUploadTaskPresentation {
    val phase = live?.archiveUploadPhase
    // Checked before any phase, so a detail mentioning 断点 shows the reconciliation status even
    // during upload.
    val reconciliation = live?.detailMessage?.contains("断点") == true
    val status = when {
        reconciliation -> "校对断点"
        phase == ArchiveUploadLivePhase.ENCODING -> "正在编码"
        phase == ArchiveUploadLivePhase.UPLOADING -> "正在上传"
        phase == ArchiveUploadLivePhase.REMOTE_READBACK -> "云端校验"
        phase == ArchiveUploadLivePhase.PUBLISHING_INDEX -> "发布归档"
        else -> "准备归档"
    }
    // A blank message counts as absent, so the per-phase default text is used instead.
    val detail = live?.detailMessage
        ?.takeIf(String::isNotBlank)
        ?: when (phase) {
            ArchiveUploadLivePhase.ENCODING -> "正在编码分块..."
            ArchiveUploadLivePhase.UPLOADING -> "正在上传分块..."
            ArchiveUploadLivePhase.REMOTE_READBACK -> "正在从云端回读并校验分块..."
            ArchiveUploadLivePhase.PUBLISHING_INDEX -> "正在发布归档索引..."
            null -> "正在准备云端归档..."
        }
    val textWithSpeed = live
        ?.takeIf { it.archiveUploadPhase == ArchiveUploadLivePhase.UPLOADING && it.speedBytesPerSec > 0L }
        ?.let { "$detail · 上传 ${formatBackupBytes(it.speedBytesPerSec)}/s" }
        ?: detail
    // Live totals are used first and confirmed compressed bytes next; with neither, the preparing
    // text is shown.
    val size = when {
        live != null && live.totalTargetBytes > 0L -> {
            // Clamped to the target, so 150 processed bytes of 100 shows 100 / 100.
            val done = live.processedBytes.coerceIn(0L, live.totalTargetBytes)
            "已完成源数据 ${formatBackupBytes(done)} / ${formatBackupBytes(live.totalTargetBytes)}"
        }
        confirmedStoredBytes > 0L -> "已确认压缩数据 ${formatBackupBytes(confirmedStoredBytes)}"
        else -> "准备归档"
    }
    // Capped at 0.99, so telemetry alone never shows a full bar; with no telemetry the fraction is
    // 0.
    return ArchiveUploadTaskPresentation(
        progressFraction = live?.progressFraction?.coerceIn(0.0f, 0.99f) ?: 0f,
        sizeText = size,
        statusText = status,
        detailText = textWithSpeed,
    )
}
