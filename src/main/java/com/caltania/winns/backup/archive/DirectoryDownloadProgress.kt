/*
 * Turns directory-download byte counts into a progress message and an overall fraction for the
 * caller. The three shared Ref holders keep speed-sampling state between calls.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.provider.BaiduUserFileItem
import kotlin.jvm.internal.Ref

internal class DirectoryDownloadProgress(
    private val totalBytes: Long,
    private val onProgress: (String, Float, Long, Long) -> Unit,
    private val lastSampleTime: Ref.LongRef,
    private val lastSampleBytes: Ref.LongRef,
    private val smoothedSpeed: Ref.LongRef,
) : (Long, Long) -> Unit {
    /**
     * The second callback argument is not used; totalBytes comes from the constructor instead.
     */
    override fun invoke(
        curBytes: Long,
        ignored: Long,
    ) {
        // An unknown or zero total counts as fully downloaded, so the fraction is 1.
        val downloadPct = if (totalBytes > 0L) curBytes.toFloat() / totalBytes else 1f
        // Maps the download onto the 5%–70% span of overall progress, e.g. half done gives 0.05 +
        // 0.65 × 0.5 = 0.375.
        val overallPct = 0.05f + 0.65f * downloadPct
        val downloadedStr = BaiduUserFileItem.formatByteSize(curBytes)
        val totalStr = BaiduUserFileItem.formatByteSize(totalBytes)
        val speedEta =
            formatSpeedAndEta(lastSampleTime, lastSampleBytes, smoothedSpeed, curBytes, totalBytes)
        val progressMsg = "$speedEta  ($downloadedStr / $totalStr)"
        onProgress(progressMsg, overallPct, curBytes, totalBytes)
    }
}
