package dev.obnofen.data.saveoss

// Cuts the target back to the safe size; true only if it then has exactly that size.
internal suspend fun rollbackRange(
    target: OssResumableDownloadTarget,
    safeSizeBytes: Long,
): Boolean = try {
    target.truncate(safeSizeBytes)
    target.flush()
    // Confirms the truncation took effect; any exception also yields false.
    target.sizeBytes() == safeSizeBytes
} catch (_: Exception) {
    false
}
