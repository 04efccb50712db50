/*
 * Inspects an object for a candidate session by passing the session request's manifest and the
 * session's paths to inspectAppliedObject, returning its result unchanged.
 */
package com.caltania.winns.backup.archive

import com.caltania.winns.backup.archive.CaltaniaGameArchiveMaterializer.CandidateSession

import dev.obnofen.core.backup.archive.ArchiveObject

internal suspend fun CaltaniaGameArchiveMaterializer.inspectCandidateObject(
    session: CandidateSession,
    archiveObject: ArchiveObject,
) = inspectAppliedObject(
    manifest = session.request.manifest,
    paths = session.paths,
    archiveObject = archiveObject,
)
