package dev.obnofen.data.save.scan

/**
 * File-private exception carrying a scan failure reason and optional cause.
 */
private class ScanAbort(
    val failure: SaveScanFailure,
    val unknown: Boolean = false,
    cause: Throwable? = null,
) : RuntimeException(cause)
