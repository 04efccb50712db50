/*
 * Three-way result: Found carries a GameArchiveOperationDescriptor, while Vacant and Unavailable
 * carry nothing.
 */
package com.caltania.winns.backup.archive

internal sealed interface PendingUploadGeneration {
    data class Found(
        val descriptor: GameArchiveOperationDescriptor,
    ) : PendingUploadGeneration

    data object Vacant : PendingUploadGeneration

    data object Unavailable : PendingUploadGeneration
}
