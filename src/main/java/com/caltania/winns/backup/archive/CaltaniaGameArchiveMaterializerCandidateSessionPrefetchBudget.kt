package com.caltania.winns.backup.archive

import com.caltania.winns.backup.archive.CaltaniaGameArchiveMaterializer.CandidateSession

import dev.obnofen.core.backup.archive.ArchiveExtent
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.data.transfer.GameArchiveMaterializationSpaceBudget

import java.util.HashSet

/**
 * Estimates the space needed to write from fromObject through the end of the manifest's object
 * list.
 */
internal suspend fun CaltaniaGameArchiveMaterializer.prefetchBudget(
    session: CandidateSession,
    fromObject: ArchiveObject,
): GameArchiveMaterializationSpaceBudget {
    val startIndex = session.request.manifest.objects.indexOf(fromObject)
    // fromObject must be in the manifest; indexOf compares by equals.
    require(startIndex >= 0)
    val remainingObjects = session.request.manifest.objects
        .subList(startIndex, session.request.manifest.objects.size)
        .mapTo(HashSet(), ArchiveObject::objectId)
    // Sums extents from the remaining objects across all files. For example, extents of 4 and 6
    // bytes give 10.
    val remainingBytes = session.request.manifest.files.sumOf { file ->
        file.extents
            .filter { it.objectId in remainingObjects }
            .sumOf(ArchiveExtent::length)
    }
    // A negative free-space reading is clamped to zero.
    return GameArchiveMaterializationSpaceBudget(
        identity = storageVolumeId(session.paths.candidate),
        availableBytes = usableSpaceBytes(session.paths.candidate).coerceAtLeast(0),
        writeBytes = remainingBytes,
        reserveBytes = minimumFreeBytes,
    )
}
