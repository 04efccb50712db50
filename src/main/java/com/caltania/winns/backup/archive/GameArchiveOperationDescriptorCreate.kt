/*
 * Models the results of creating a descriptor: Created, Existing and Conflict each carry a
 * descriptor, while Corrupt and Unavailable carry no data.
 */
package com.caltania.winns.backup.archive

internal sealed interface GameArchiveOperationDescriptorCreate {
    data class Created(val descriptor: GameArchiveOperationDescriptor) : GameArchiveOperationDescriptorCreate
    data class Existing(val descriptor: GameArchiveOperationDescriptor) : GameArchiveOperationDescriptorCreate
    data class Conflict(val existing: GameArchiveOperationDescriptor) : GameArchiveOperationDescriptorCreate
    data object Corrupt : GameArchiveOperationDescriptorCreate
    data object Unavailable : GameArchiveOperationDescriptorCreate
}
