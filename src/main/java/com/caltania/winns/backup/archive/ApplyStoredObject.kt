package com.caltania.winns.backup.archive

import com.caltania.winns.storage.StorageSpacePhase
import com.caltania.winns.storage.StorageSpaceRequiredException
import com.caltania.winns.storage.TaskStorageSpace
import dev.obnofen.data.transfer.GameArchiveMaterializationFailureCode
import dev.obnofen.data.transfer.GameArchiveObjectMaterializationResult
import dev.obnofen.data.transfer.GameArchiveObjectMaterializationState
import dev.obnofen.data.transfer.VerifiedStoredArchiveObject
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.NoWhenBranchMatchedException

private suspend fun CaltaniaGameArchiveMaterializer.applyStoredObject(
    storedObject: VerifiedStoredArchiveObject,
    session: CaltaniaGameArchiveMaterializer.CandidateSession,
): GameArchiveObjectMaterializationResult {
    return try {
        val manifestObject = storedObject.archiveObject
        // The stored object must be the single manifest entry with its id.
        require(
            session.request.manifest.objects.singleOrNull { it.objectId == manifestObject.objectId } ==
                manifestObject,
        )
        val state = inspectAppliedObject(session.request.manifest, session.paths, manifestObject)
        // Already applied and verified, so success is reported without reading staging again.
        if (state == GameArchiveObjectMaterializationState.AppliedAndVerified) {
            return GameArchiveObjectMaterializationResult.Applied
        }
        if (state is GameArchiveObjectMaterializationState.Failed) {
            return objectFailed(failureCode = state.code, retryable = state.retryable)
        }
        // Only NeedsDownload proceeds; any other state throws and ends in the catch-all as a
        // retryable LOCAL_IO.
        if (state != GameArchiveObjectMaterializationState.NeedsDownload) {
            throw NoWhenBranchMatchedException()
        }
        val target =
            storedObject.stagingTarget as? TaskPrivateArchiveByteTarget
                ?: return objectFailed(
                    GameArchiveMaterializationFailureCode.STAGING_CHANGED,
                    retryable = false,
                )
        // Staging must still seal and verify for this restore task before anything is written to
        // the candidate.
        if (!target.sealAndVerify(session.request.restoreTaskId, manifestObject)) {
            return objectFailed(
                GameArchiveMaterializationFailureCode.STAGING_CHANGED,
                retryable = false,
            )
        }
        // Total bytes of every file extent that points at this object; extents of 100 and 50 bytes
        // give 150.
        val inputBytes =
            manifestObject.objectId.let { objectId ->
                session.request.manifest.files.sumOf { file ->
                    file.extents.filter { it.objectId == objectId }.sumOf { it.length }
                }
            }
        requireSpace(session.paths.candidate, inputBytes)
        writeArchiveObject(
            session.paths.candidate,
            session.request.manifest,
            manifestObject,
            target,
        )
        val digest = appliedObjectDigest(session.paths.candidate, session.request.manifest, manifestObject)
        // The receipt comes last, from a digest of the written data, so on this path it follows a
        // complete write.
        writeAppliedReceipt(session.paths, manifestObject, digest)
        GameArchiveObjectMaterializationResult.Applied
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: StorageSpaceRequiredException) {
        onSpaceRequired(error)
        objectFailed(GameArchiveMaterializationFailureCode.SPACE_REQUIRED, retryable = true)
    } catch (error: SecurityException) {
        objectFailed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = false)
    } catch (error: IllegalArgumentException) {
        objectFailed(
            GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
            retryable = false,
        )
    } catch (error: IOException) {
        val typed =
            TaskStorageSpace.fromNoSpace(
                error,
                session.paths.candidate,
                StorageSpacePhase.RESTORE,
                usableSpaceBytes,
            )
        if (typed != null) {
            onSpaceRequired(typed)
            objectFailed(GameArchiveMaterializationFailureCode.SPACE_REQUIRED, retryable = true)
        } else {
            objectFailed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = true)
        }
    } catch (error: Exception) {
        objectFailed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = true)
    }
}
