/*
 * Holds an immutable, self-checking record of one archive upload or restore transfer, tying the
 * task, backup, game and target to a manifest digest and, for restores, a destination binding. The
 * constructor rejects any inconsistent combination, so every instance that exists has already
 * passed these checks. The request digest is recomputed by the codec from the instance on each
 * read. Equality, hashing and the string form each cover all thirteen fields, including the format
 * version.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.model.GameId

/**
 * Durable summary of one archive transfer operation, validated on construction.
 */
internal class GameArchiveOperationDescriptor(
    val kind: GameArchiveOperationKind,
    val taskId: TransferTaskId,
    val backupId: BackupId,
    val gameId: GameId,
    val targetId: String,
    val scope: ProviderArchiveScope,
    val rootContext: ProviderRequestContext,
    val displayName: String,
    val createdAtEpochMillis: Long,
    val completedAtEpochMillis: Long,
    val manifestObjectSha256: Sha256Digest,
    val restoreDestination: GameArchiveRestoreDestinationBinding? = null,
    internal val formatVersion: Int = 3,
) {
    /**
     * Each failed check throws IllegalArgumentException, so nothing invalid can be built. This
     * applies both to callers and to a codec reading stored data.
     */
    init {
        requireBoundedText("Archive target id", targetId, 1024)
        requireBoundedText("Archive display name", displayName, 1024)
        require(formatVersion in 1..3)
        // An upload, or a restore with no binding, must carry a target id that survives a
        // parse-then-print round trip unchanged. A spelling that parses but prints differently is
        // rejected, not normalized.
        if (kind == GameArchiveOperationKind.UPLOAD || restoreDestination == null) {
            require(CaltaniaShortcutTargetId.parse(targetId)?.toString() == targetId) {
                "Archive target id is not a canonical Caltania shortcut identity"
            }
        } else {
            // A bound restore must instead use the plan id that the binding derives for this game,
            // so the target id and destination cannot drift apart.
            require(restoreDestination.planTargetId(gameId) == targetId) {
                "Restore plan id does not match its durable destination binding"
            }
        }
        // Only restore operations may carry a destination binding.
        require(
            kind == GameArchiveOperationKind.RESTORE || restoreDestination == null,
        )
        // Version 1 operations cannot carry a destination binding.
        require(formatVersion >= 2 || restoreDestination == null)
        // Version 1 was already excluded above. Version 2 bindings must use the legacy volatile
        // bookmark scheme, and version 3 bindings the stable device-inode scheme. For example,
        // version 3 with LEGACY_VOLATILE_V1 fails here.
        require(
            restoreDestination == null || when (formatVersion) {
                2 -> restoreDestination.bookmarkScheme == RestoreDirectoryBookmarkScheme.LEGACY_VOLATILE_V1
                else -> restoreDestination.bookmarkScheme == RestoreDirectoryBookmarkScheme.STABLE_DEVICE_INODE_V2
            },
        ) { "Restore bookmark scheme does not match descriptor version" }
        require(createdAtEpochMillis >= 0) { "Archive creation time cannot be negative" }
        require(completedAtEpochMillis >= 0) { "Archive completion time cannot be negative" }
        // Only uploads check time order, so a restore may record a completion time earlier than
        // its creation time.
        if (kind == GameArchiveOperationKind.UPLOAD) {
            require(completedAtEpochMillis >= createdAtEpochMillis) { "Upload completion time cannot precede task creation" }
        }
    }

    /**
     * Computed on every access rather than cached, so repeated reads repeat the codec work.
     */
    val requestSha256: Sha256Digest
        get() = GameArchiveOperationDescriptorCodec.requestSha256(this)

    /**
     * The class is not a data class, so this method, hashCode and toString must each be updated by
     * hand whenever a constructor field is added or removed.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GameArchiveOperationDescriptor) return false
        if (kind != other.kind) return false
        if (taskId != other.taskId) return false
        if (backupId != other.backupId) return false
        if (gameId != other.gameId) return false
        if (targetId != other.targetId) return false
        if (scope != other.scope) return false
        if (rootContext != other.rootContext) return false
        if (displayName != other.displayName) return false
        if (createdAtEpochMillis != other.createdAtEpochMillis) return false
        if (completedAtEpochMillis != other.completedAtEpochMillis) return false
        if (manifestObjectSha256 != other.manifestObjectSha256) return false
        if (restoreDestination != other.restoreDestination) return false
        return formatVersion == other.formatVersion
    }

    override fun hashCode(): Int {
        var result = kind.hashCode()
        result = result * 31 + taskId.hashCode()
        result = result * 31 + backupId.hashCode()
        result = result * 31 + gameId.hashCode()
        result = result * 31 + targetId.hashCode()
        result = result * 31 + scope.hashCode()
        result = result * 31 + rootContext.hashCode()
        result = result * 31 + displayName.hashCode()
        result = result * 31 + createdAtEpochMillis.hashCode()
        result = result * 31 + completedAtEpochMillis.hashCode()
        result = result * 31 + manifestObjectSha256.hashCode()
        // A missing binding contributes 0, which matches equals treating two null bindings as
        // equal.
        result = result * 31 + (restoreDestination?.hashCode() ?: 0)
        result = result * 31 + formatVersion.hashCode()
        return result
    }

    override fun toString(): String =
        "GameArchiveOperationDescriptor(kind=$kind, taskId=$taskId, backupId=$backupId, " +
            "gameId=$gameId, targetId=$targetId, scope=$scope, rootContext=$rootContext, " +
            "displayName=$displayName, createdAtEpochMillis=$createdAtEpochMillis, " +
            "completedAtEpochMillis=$completedAtEpochMillis, manifestObjectSha256=$manifestObjectSha256, " +
            "restoreDestination=$restoreDestination, formatVersion=$formatVersion)"

    private companion object
}
