/*
 * Reads a fence payload: a version int that must be 1, then length-prefixed text parsed as a
 * digest.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.Sha256Digest
import java.io.DataInputStream

internal val FenceReader: (DataInputStream) -> Sha256Digest = { stream ->
    require(stream.readInt() == 1)
    Sha256Digest.parse(stream.readText())
}
