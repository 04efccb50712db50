/*
 * Writes the latest extraction progress, or null, into shared Compose state, where
 * finishExtraction later reads any error.
 */
package com.caltania.winns.ui

import androidx.compose.runtime.MutableState
import com.caltania.winns.archive.ExtractionProgress

internal fun publishExtractionProgress(
    progress: ExtractionProgress?,
    extractionProgress: MutableState<ExtractionProgress?>
) {
    extractionProgress.value = progress
}
