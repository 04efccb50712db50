package com.caltania.winns.backup.save

import dev.obnofen.core.backup.Sha256Digest

/**
 * The private constructor and the annotation keep copy private as well. A size of zero is allowed.
 */
@ConsistentCopyVisibility
internal data class OssSaveFileIdentity private constructor(
    val sizeBytes: Long,
    val sha256: Sha256Digest,
) {
    init {
        require(sizeBytes >= 0)
    }
}
