/*
 * Pairs a scan plan with the authorization data it passed under, plus an expiry that only code in
 * the same module can check.
 */
package dev.obnofen.data.save.authorization

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.domain.catalog.SaveScanPlan
import java.nio.file.Path

/**
 * Scan plan that passed authorization; [isFresh] checks it against its expiry.
 */
class AuthorizedSaveScanPlan internal constructor(
    val plan: SaveScanPlan,
    val subjectSha256: Sha256Digest,
    val purpose: SaveAuthorizationPurpose,
    val scope: SaveAuthorizationScope,
    val filesystemIsolation: SaveFilesystemIsolation?,
    internal val allowedRoot: Path,
    internal val targetPath: Path,
    private val expiresAtEpochMillis: Long,
) {
    /**
     * Fresh from 0 up to, but not including, the expiry; with expiry 1000, time 999 is fresh while
     * 1000 and -1 are not.
     */
    internal fun isFresh(nowEpochMillis: Long): Boolean =
        nowEpochMillis in 0..<expiresAtEpochMillis
}
