/*
 * Results of creating an upload manifest binding: Created and Existing expose the binding,
 * Conflict holds one without exposing it, and Corrupt and Unavailable carry no data.
 */
package com.caltania.winns.backup.archive

internal sealed interface GameArchiveUploadManifestBindingCreate {
    data class Created(val binding: GameArchiveUploadManifestBinding) :
        GameArchiveUploadManifestBindingCreate
    data class Existing(val binding: GameArchiveUploadManifestBinding) :
        GameArchiveUploadManifestBindingCreate
    data class Conflict(private val existing: GameArchiveUploadManifestBinding) :
        GameArchiveUploadManifestBindingCreate
    data object Corrupt : GameArchiveUploadManifestBindingCreate
    data object Unavailable : GameArchiveUploadManifestBindingCreate
}
