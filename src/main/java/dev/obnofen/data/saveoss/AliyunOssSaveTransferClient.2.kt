/*
 * Holds an OSS put-task client, a temporary file factory and a clock as private constructor state;
 * the class body declares no members.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.core.backup.save.SaveBlobByteSource
import dev.obnofen.data.saveclient.SaveObjectReservationId
import dev.obnofen.data.saveclient.SaveUploadCredentials

/**
 * All three dependencies are private vals, so they are fixed at construction and cannot be swapped
 * later.
 */
internal class AliyunOssSaveTransferClient(
    private val ossClient: RestrictedPutTaskOssClient,
    private val temporaryFiles: TemporarySaveTransferFileFactory,
    @Suppress("UnusedPrivateMember")
    private val clock: java.time.Clock,
) {
}
