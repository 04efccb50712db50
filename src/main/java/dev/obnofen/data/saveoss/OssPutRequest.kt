/*
 * Carries a PUT target, its headers, the expected length and the byte source to stream; toString
 * prints none of them.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.core.backup.save.SaveBlobByteSource
import java.net.URI

internal class OssPutRequest(
    val uri: URI,
    val headers: Map<String, String>,
    val expectedSizeBytes: Long,
    val source: SaveBlobByteSource,
) {
    override fun toString(): String = "OssPutRequest([REDACTED])"
}
