/*
 * Validates, on construction, a publish operation's id and its ordered entries.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.Sha256Digest
import java.util.Locale

/** Binds a publish operation to its snapshot, manifest digest and ordered entries. */
internal data class OssSavePublishBinding internal constructor(
    val operationId: String,
    val snapshotId: SaveSnapshotId,
    val manifestSha256: Sha256Digest,
    val entries: List<OssSavePublishEntry>,
) {
    init {
        require(operationId.matches(Regex("oss-[0-9a-f]{64}")))
        // Needs at least one entry, indexed 0, 1, 2 and so on in list order.
        require(entries.isNotEmpty() && entries.map { it.index } == entries.indices.toList())
        // Destinations must differ even ignoring case, so "/a/Save.dat" and "/a/save.dat" together
        // are rejected.
        require(entries.map { it.destination.toString().lowercase(Locale.ROOT) }.distinct().size == entries.size)
    }
}
