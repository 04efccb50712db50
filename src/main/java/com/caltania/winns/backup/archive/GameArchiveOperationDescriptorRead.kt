/*
 * Outcome of reading one stored operation descriptor: a decoded descriptor, no record, an
 * undecodable or inconsistent record, or an I/O failure.
 */
package com.caltania.winns.backup.archive

internal sealed interface GameArchiveOperationDescriptorRead {
    data class Found(val descriptor: GameArchiveOperationDescriptor) :
        GameArchiveOperationDescriptorRead

    data object Missing : GameArchiveOperationDescriptorRead
    data object Corrupt : GameArchiveOperationDescriptorRead
    data object Unavailable : GameArchiveOperationDescriptorRead
}
