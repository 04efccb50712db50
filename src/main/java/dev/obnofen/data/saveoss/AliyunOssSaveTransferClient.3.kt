/*
 * Keeps the fixed settings for a save transfer client that works over an OSS transport.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.data.saveclient.SaveDownloadObject
import dev.obnofen.data.saveclient.SaveDownloadTicket
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * Settings are private and set once; the clock is a function, read afresh on each call.
 */
public class AliyunOssSaveTransferClient(
    private val transport: OssTransport,
    private val clockMillis: () -> Long,
    private val maximumDownloadAttemptsPerRange: Int,
    private val rangeBytes: Int,
) {
    public companion object
}
