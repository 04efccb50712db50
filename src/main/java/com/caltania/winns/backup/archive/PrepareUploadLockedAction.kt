package com.caltania.winns.backup.archive

/** Runs the pre-persist hook for a new upload with the given descriptor. */
private class PrepareUploadLockedAction<T>(
    private val beforePersistNewUpload: suspend (GameArchiveOperationDescriptor) -> T,
    private val descriptor: GameArchiveOperationDescriptor,
) : suspend () -> T {
    /**
     * Every call reuses the descriptor captured at construction and returns the hook's result
     * unchanged.
     */
    override suspend fun invoke(): T = beforePersistNewUpload(descriptor)
}
