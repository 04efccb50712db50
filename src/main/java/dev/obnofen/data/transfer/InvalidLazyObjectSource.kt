/*
 * Internal IllegalArgumentException that records the archive object id that was rejected.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.ArchiveObjectId

internal class InvalidLazyObjectSource(val objectId: ArchiveObjectId) : IllegalArgumentException()
