/*
 * Describes a time-limited credential for downloading the stored objects of one snapshot, checking
 * its labels, expiry and object list when built.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.SaveSnapshotId

/**
 * Holds a storage credential, so toString() is redacted.
 */
class SaveDownloadTicket(
    val ticketId: SaveDownloadTicketId,
    val snapshotId: SaveSnapshotId,
    val provider: String,
    val credentialType: String,
    val opaqueCredential: OpaqueStorageCredential,
    val expiresAtEpochMillis: Long,
    objects: List<SaveDownloadObject>,
) {
    val objects: List<SaveDownloadObject> = objects.immutableList()

    init {
        requireWireLabel("Storage provider", provider)
        requireWireLabel("Credential type", credentialType)
        requireEpochMillis(expiresAtEpochMillis)
        // A ticket must carry between 1 and 100,000 objects, so an empty list is rejected.
        require(this.objects.isNotEmpty() && this.objects.size <= 100_000)
        // Object ids must be unique, so each object can be matched to exactly one file by id.
        require(this.objects.map(SaveDownloadObject::objectId).distinct().size == this.objects.size)
    }

    override fun toString(): String = "SaveDownloadTicket([REDACTED])"
}
