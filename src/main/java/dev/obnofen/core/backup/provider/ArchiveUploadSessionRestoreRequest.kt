/*
 * Pairs a precreate request with a saved checkpoint so an interrupted upload can resume.
 * Construction fails unless both agree on context, scope and object identity.
 */
package dev.obnofen.core.backup.provider

public data class ArchiveUploadSessionRestoreRequest(
    public val context: ProviderRequestContext,
    public val scope: ProviderArchiveScope,
    public val precreate: ArchivePrecreateRequest,
    public val checkpoint: ArchiveUploadSessionCheckpoint,
) {
    init {
        require(precreate.context == context && precreate.scope == scope) {
            "Restored upload request is not bound to its original context and scope"
        }
        // The checkpoint's part count must equal the size of the precreate's part list, so a
        // resumed session keeps the same split of the object.
        require(
            checkpoint.scope == scope &&
                checkpoint.objectKey == precreate.objectKey &&
                checkpoint.sizeBytes == precreate.sizeBytes &&
                checkpoint.sha256 == precreate.sha256 &&
                checkpoint.totalPartCount == precreate.parts.size,
        ) { "Restored upload checkpoint does not match the precreate request" }
    }
}
