/*
 * Models three cases, a Found descriptor, Vacant or Unavailable; a when over them needs no else
 * branch.
 */
package com.caltania.winns.backup.archive

internal sealed interface PendingRestoreGeneration {
    data class Found(val descriptor: GameArchiveOperationDescriptor) : PendingRestoreGeneration
    data object Vacant : PendingRestoreGeneration
    data object Unavailable : PendingRestoreGeneration
}
