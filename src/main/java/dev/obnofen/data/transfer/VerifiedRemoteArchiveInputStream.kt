package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import java.io.InputStream

/**
 * An InputStream that also reports a SHA-256 digest through sha256().
 */
abstract class VerifiedRemoteArchiveInputStream : InputStream() {
    abstract fun sha256(): Sha256Digest
}
