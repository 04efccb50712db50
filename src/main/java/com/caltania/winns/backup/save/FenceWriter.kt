/*
 * Writes a fence payload as version int 1 followed by the digest's length-prefixed text.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.Sha256Digest
import java.io.DataOutputStream

internal val FenceWriter: (DataOutputStream, Sha256Digest) -> Unit = { stream, digest ->
    stream.writeInt(1)
    stream.writeText(digest.value)
}
