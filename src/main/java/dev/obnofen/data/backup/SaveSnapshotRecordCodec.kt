/*
 * Converts a save snapshot record, its manifest plus its health, into a binary payload and back,
 * keyed by snapshot id and versioned by the health revision. encode writes the manifest scalars,
 * the parent ids, the capture group, each file with its extents, the manifest totals and then the
 * health fields. decode reads the same primitives in the same order and passes them by position
 * into the constructors and restore factories. The captureGroup writer and reader pair keeps that
 * nested block in step on both paths.
 */
package dev.obnofen.data.backup

import dev.obnofen.core.backup.CaptureGroupId
import dev.obnofen.core.backup.DeviceId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.SaveBlobDescriptor
import dev.obnofen.core.backup.save.SaveBlobExtent
import dev.obnofen.core.backup.save.SaveCaptureComponent
import dev.obnofen.core.backup.save.SaveCaptureConsistency
import dev.obnofen.core.backup.save.SaveCaptureGroup
import dev.obnofen.core.backup.save.SaveCaptureState
import dev.obnofen.core.backup.save.SaveFile
import dev.obnofen.core.backup.save.SaveLogicalRoot
import dev.obnofen.core.backup.save.SaveSnapshotHealth
import dev.obnofen.core.backup.save.SaveSnapshotHealthState
import dev.obnofen.core.backup.save.SaveSnapshotManifest
import dev.obnofen.core.backup.save.SaveSnapshotRecord
import dev.obnofen.core.backup.save.SaveVerificationLevel
import dev.obnofen.core.model.GameId

// Field order is the binary layout; encode and decode must read and write in the same sequence.
object SaveSnapshotRecordCodec : BinaryRecordCodec<SaveSnapshotRecord> {
    override val typeId = "save-snapshot"
    /**
     * The key comes from the manifest's snapshot id; the health block stores its own snapshot id,
     * which is not compared with it here.
     */
    override fun recordKey(value: SaveSnapshotRecord) = value.manifest.snapshotId.value
    /**
     * The revision is read from the health block, not from the manifest.
     */
    override fun revision(value: SaveSnapshotRecord) = value.health.revision
    override fun encode(value: SaveSnapshotRecord): ByteArray = binaryPayload {
        val manifest = value.manifest
        int(manifest.schemaVersion); int(manifest.formatVersion); text(manifest.snapshotId.value)
        text(manifest.vaultId.value); text(manifest.gameId.value); text(manifest.sourceDeviceId.value); text(manifest.compatibilityGroup)
        text(manifest.captureProfileId); long(manifest.captureProfileRevision)
        list(manifest.parentSnapshotIds) { text(it.value) }
        // The capture group sits between the parent ids and the files, matching where decode calls
        // captureGroup().
        captureGroup(manifest.captureGroup)
        list(manifest.files) { file ->
            int(file.recordVersion); enum(file.logicalRoot); text(file.relativePath.value); long(file.sizeBytes); text(file.sha256.value)
            list(file.extents) { extent ->
                int(extent.blob.recordVersion); long(extent.blob.sizeBytes); text(extent.blob.sha256.value); long(extent.blobOffset); long(extent.fileOffset); long(extent.length)
            }
        }
        long(manifest.declaredBytes); text(manifest.contentSha256.value); text(manifest.manifestSha256.value); long(manifest.createdAtEpochMillis)
        val health = value.health
        int(health.schemaVersion); text(health.snapshotId.value); enum(health.state); enum(health.verificationLevel)
        // Nullable health fields use the nullable writers so that a missing value reads back as
        // null.
        nullableLong(health.checkedAtEpochMillis); bool(health.lastKnownGood); nullableText(health.detailCode); long(health.revision)
    }
    override fun decode(bytes: ByteArray): SaveSnapshotRecord = decodePayload(bytes) {
        // restore takes its arguments by position, so each read must line up with the write order
        // in encode.
        val manifest = SaveSnapshotManifest.restore(
            int(), int(), SaveSnapshotId(text()), SaveVaultId(text()), GameId(text()),
            DeviceId(text()), text(), text(), long(),
            list(16) { SaveSnapshotId(text()) }, captureGroup(),
            list(100000) {
                SaveFile(int(), enum<SaveLogicalRoot>(), PortableRelativePath.parse(text()), long(), Sha256Digest.parse(text()), list(100000) {
                    SaveBlobExtent(
                        SaveBlobDescriptor(int(), long(), Sha256Digest.parse(text())),
                        long(), long(), long()
                    )
                })
            },
            long(), Sha256Digest.parse(text()), Sha256Digest.parse(text()), long()
        )
        val health = SaveSnapshotHealth(int(), SaveSnapshotId(text()), enum<SaveSnapshotHealthState>(), enum<SaveVerificationLevel>(), nullableLong(), bool(), nullableText(), long())
        SaveSnapshotRecord(manifest, health)
    }
    private fun BinaryWriter.captureGroup(value: SaveCaptureGroup) {
        int(value.schemaVersion); text(value.captureGroupId.value); enum(value.state); enum(value.consistency)
        list(value.components) { enum(it) }
        // The source revision digest is written as text or null, and the reader parses it only
        // when it is present.
        nullableText(value.sourceRevisionSha256?.value)
        long(value.startedAtEpochMillis)
        nullableLong(value.completedAtEpochMillis)
    }
    /**
     * The component list read is given the number of SaveCaptureComponent entries as its size
     * argument.
     */
    private fun BinaryReader.captureGroup() = SaveCaptureGroup.restore(
        int(), CaptureGroupId(text()), enum<SaveCaptureState>(),
        enum<SaveCaptureConsistency>(),
        list(SaveCaptureComponent.entries.size) { enum<SaveCaptureComponent>() },
        nullableText()?.let(Sha256Digest::parse), long(),
        nullableLong()
    )
}
