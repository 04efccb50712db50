package dev.obnofen.data.save.scan

/**
 * Scanner-internal exception carrying a scan failure reason and optional cause.
 */
internal class ScanAbort(
    val failure: SaveScanFailure,
    val unknown: Boolean = false,
    cause: Throwable? = null,
) : RuntimeException(cause)
