/*
 * Represents four outcomes of reading an upload manifest binding; only Found carries the binding,
 * while Missing, Corrupt and Unavailable carry no data.
 */
package com.caltania.winns.backup.archive

internal sealed interface GameArchiveUploadManifestBindingRead {
    data class Found(val binding: GameArchiveUploadManifestBinding) : GameArchiveUploadManifestBindingRead

    data object Missing : GameArchiveUploadManifestBindingRead

    data object Corrupt : GameArchiveUploadManifestBindingRead

    data object Unavailable : GameArchiveUploadManifestBindingRead
}
