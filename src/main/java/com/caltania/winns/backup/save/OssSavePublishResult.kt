package com.caltania.winns.backup.save

/** Fixed outcome without profile names, source paths, remote names, or library bytes. */
internal sealed interface OssSavePublishResult {
    data class Published(val fileCount: Int) : OssSavePublishResult
    /**
     * Rejected carries only a fixed failure code.
     */
    data class Rejected(val failure: OssSavePublishFailure) : OssSavePublishResult
}
