/*
 * Every fixture shares one gameId, uses small fixed timestamps and takes its digests as SHA-256
 * over fixed strings. Each call therefore builds the same values, which lets tests compare decoded
 * records with equals. then pushes a TransferTask through commands, which is how tests reach
 * states other than queued.
 */
package dev.obnofen.data.backup

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.CaptureGroupId
import dev.obnofen.core.backup.DeviceId
import dev.obnofen.core.backup.InstallationId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.game.CloudArchiveCard
import dev.obnofen.core.backup.game.CloudArchiveState
import dev.obnofen.core.backup.game.GameArtworkMediaType
import dev.obnofen.core.backup.game.GameArtworkReference
import dev.obnofen.core.backup.game.GameRecord
import dev.obnofen.core.backup.game.InstallationState
import dev.obnofen.core.backup.game.LocalInstallation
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
import dev.obnofen.core.backup.task.TransferCommand
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.backup.task.TransferTransition
import dev.obnofen.core.model.GameId

/** Valid records of each stored kind, built through the core's own factories. */
internal object BackupRecordFixtures {
    /**
     * Shared by every record below, so all fixtures belong to one game.
     */
    val gameId = GameId("game-0001")

    /**
     * A SHA-256 digest of the text's UTF-8 bytes, so the same text always gives the same digest.
     */
    fun sha(text: String): Sha256Digest = Sha256Digest.ofBytes(text.toByteArray())

    /**
     * The idempotency key is built from id, so tasks with different ids also have different keys.
     * The request and policy digests are fixed.
     */
    fun task(id: String = "task-0001", kind: TransferTaskKind = TransferTaskKind.GAME_ARCHIVE_UPLOAD): TransferTask =
        TransferTask.queued(TransferTaskId(id), kind, gameId, "idempotency-$id", sha("request"), sha("policy"), 1_000L)

    /**
     * Applies each command in order, stamping it 10 ms after the previous state's
     * updatedAtEpochMillis. If any command is not Accepted, the cast throws ClassCastException, so
     * a test fails at the step that went wrong.
     */
    fun TransferTask.then(vararg commands: TransferCommand): TransferTask = commands.fold(this) { task, command ->
        (task.apply(command, task.updatedAtEpochMillis + 10) as TransferTransition.Accepted).task
    }

    /**
     * revision is a parameter so callers can build later versions. The non-ASCII display name puts
     * multi-byte text through the codec.
     */
    fun game(revision: Long = 0L) = GameRecord(
        gameId = gameId,
        displayName = "测试游戏",
        createdAtEpochMillis = 1_000L,
        updatedAtEpochMillis = 2_000L,
        coverArtwork = GameArtworkReference(sha("cover"), GameArtworkMediaType.PNG, 2_048L),
        cloudArchives = listOf(
            CloudArchiveCard(BackupId("backup-0001"), CloudArchiveState.RESTORABLE, 4_096L, 1_500L),
            CloudArchiveCard(BackupId("backup-0002"), CloudArchiveState.UPLOADING, 0L, 1_900L),
        ),
        revision = revision,
    )

    /**
     * storageLocationToken is null, so codecs must handle an absent optional field.
     */
    fun installation() = LocalInstallation(
        schemaVersion = 1,
        installationId = InstallationId("install-0001"),
        gameId = gameId,
        deviceId = DeviceId("device-0001"),
        state = InstallationState.PLAYABLE,
        storageLocationToken = null,
        entryPoint = PortableRelativePath.parse("bin/game.exe"),
        runtimeBindingId = "container-7",
        revision = 3L,
    )

    fun snapshot(): SaveSnapshotRecord {
        val blob = SaveBlobDescriptor(sizeBytes = 6L, sha256 = sha("blob"))
        val file = SaveFile(1, SaveLogicalRoot.SAVED_GAMES, PortableRelativePath.parse("slot1/save.dat"), 6L, sha("file"), listOf(SaveBlobExtent(blob, 0L, 0L, 6L)))
        val group = SaveCaptureGroup.create(
            CaptureGroupId("capture-0001"), SaveCaptureState.COMPLETE, SaveCaptureConsistency.APPLICATION_QUIESCED,
            listOf(SaveCaptureComponent.FILE_TREE), sha("source"), 100L, 200L,
        )
        // Built through create with the capture group and the one file. The codec test later
        // searches the encoded bytes for the manifestSha256 this manifest carries.
        val manifest = SaveSnapshotManifest.create(
            SaveSnapshotId("snapshot-0002"), SaveVaultId("vault-0001"), gameId, DeviceId("device-0001"),
            "compat-group-1", "profile-0001", 1L, listOf(SaveSnapshotId("snapshot-0001")), group, listOf(file), 300L,
        )
        // Uses the manifest's snapshot id, so both halves of the record name the same snapshot.
        val health = SaveSnapshotHealth(
            snapshotId = manifest.snapshotId,
            state = SaveSnapshotHealthState.HEALTHY,
            verificationLevel = SaveVerificationLevel.CONTENT_HASH_VERIFIED,
            checkedAtEpochMillis = 400L,
            lastKnownGood = false,
            detailCode = "checked-on-device",
        )
        return SaveSnapshotRecord(manifest, health)
    }
}
