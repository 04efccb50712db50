package com.caltania.winns.backup.save

import dev.obnofen.core.backup.Sha256Digest

/**
 * The annotation keeps copy as visible as the constructor. A size of zero is allowed.
 */
@ConsistentCopyVisibility
internal data class OssSaveFileIdentity internal constructor(

    val sizeBytes: Long,
    val sha256: Sha256Digest,
) {
    init {
        require(sizeBytes >= 0)
    }
}
