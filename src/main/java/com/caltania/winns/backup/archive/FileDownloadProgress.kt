/*
 * Turns single-file download byte counts into a progress message and an overall fraction. The
 * shared Ref holders carry speed-sampling state across calls.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.provider.BaiduUserFileItem
import kotlin.jvm.internal.Ref

internal class FileDownloadProgress(
    private val totalBytes: Long,
    private val onProgress: (String, Float, Long, Long) -> Unit,
    private val lastSampleTime: Ref.LongRef,
    private val lastSampleBytes: Ref.LongRef,
    private val smoothedSpeed: Ref.LongRef,
) : (Long, Long) -> Unit {
    override fun invoke(
        curBytes: Long,
        ignored: Long,
    ) {
        // Unlike the directory variant, a zero total reports 0 rather than 1.
        val downloadPct = if (totalBytes > 0) curBytes.toFloat() / totalBytes else 0f
        // Maps the download onto the 3%–70% span, e.g. half done gives 0.03 + 0.67 × 0.5 = 0.365.
        val overallPct = 0.03f + 0.67f * downloadPct

        val downloadedStr = BaiduUserFileItem.formatByteSize(curBytes)
        val totalStr = BaiduUserFileItem.formatByteSize(totalBytes)
        val speedEta =
            formatSpeedAndEta(lastSampleTime, lastSampleBytes, smoothedSpeed, curBytes, totalBytes)
        val progressMsg = "$speedEta  ($downloadedStr / $totalStr)"
        onProgress(progressMsg, overallPct, curBytes, totalBytes)
    }
}
