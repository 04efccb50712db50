/*
 * Describes an export of one or more save snapshots, and refuses to exist unless its snapshot
 * summaries, files and download tickets agree. Each snapshot id needs exactly one summary and one
 * ticket. The files for each snapshot must match the summary's file count and byte total. Every
 * object in a ticket must map by object id to a file with the same digest and size.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.model.GameId

class SaveExportPlan(
    private val exportId: SaveExportId, val vaultId: SaveVaultId, private val state: SaveExportState,
    val formatVersion: Int, val gameId: GameId, private val playerId: String, val compatibilityGroup: String,
    val saveProfileRevision: Long, snapshotIds: List<SaveSnapshotId>, snapshots: List<SaveExportSnapshot>,
    files: List<SaveExportFile>, downloadTickets: List<SaveDownloadTicket>, private val createdAtEpochMillis: Long,
) {
    val snapshotIds = snapshotIds.immutableList()
    val snapshots = snapshots.immutableList()
    val files = files.immutableList()
    val downloadTickets = downloadTickets.immutableList()

    init {
        require(formatVersion == 1 && saveProfileRevision > 0)
        requireBoundedText("Player id", playerId, 128)
        requireBoundedText("Compatibility group", compatibilityGroup, 128)
        // There must be 1 to 100 snapshot ids, with no duplicates.
        require(this.snapshotIds.isNotEmpty() && this.snapshotIds.size <= 100 && this.snapshotIds.distinct().size == this.snapshotIds.size)
        require(this.snapshots.map(SaveExportSnapshot::snapshotId).toSet() == this.snapshotIds.toSet())
        require(this.files.all { it.snapshotId in this.snapshotIds })
        // Within one snapshot, no two files may share a windowsCollisionKey.
        require(this.files.map { it.snapshotId to it.relativePath.windowsCollisionKey }.distinct().size == this.files.size)
        require(this.downloadTickets.map(SaveDownloadTicket::snapshotId).toSet() == this.snapshotIds.toSet())
        // Tickets cover exactly the snapshot ids, one each, so the single() lookup below always
        // finds one ticket.
        require(this.downloadTickets.map(SaveDownloadTicket::snapshotId).distinct().size == this.downloadTickets.size)
        require(this.downloadTickets.map(SaveDownloadTicket::ticketId).distinct().size == this.downloadTickets.size)
        this.snapshots.forEach { snapshot ->
            val snapshotFiles = this.files.filter { it.snapshotId == snapshot.snapshotId }
            require(snapshotFiles.size == snapshot.fileCount)
            require(snapshotFiles.map { it.sizeBytes }.checkedByteTotal() == snapshot.totalBytes)
            val ticket = this.downloadTickets.single { it.snapshotId == snapshot.snapshotId }
            // The counts are equal and object ids are unique on both sides. So once every ticket
            // object finds its file below, objects and files pair one to one.
            require(ticket.objects.size == snapshot.fileCount)
            val fileByObjectId = snapshotFiles.associateBy { it.objectId }
            require(fileByObjectId.size == snapshotFiles.size)
            require(ticket.objects.all { object_ ->
                val file = fileByObjectId[object_.objectId]
                file != null && file.sha256 == object_.sha256 && file.sizeBytes == object_.sizeBytes
            })
        }
        requireEpochMillis(createdAtEpochMillis)
    }
}
