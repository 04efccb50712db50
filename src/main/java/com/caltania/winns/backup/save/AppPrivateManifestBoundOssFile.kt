/*
 * Pairs a SaveExportFile entry with its staged verified object and requires both to report the
 * same object id, size and SHA-256 digest. Equality and hashing use both parts, so two instances
 * are equal only when file and staged object both match.
 */
package com.caltania.winns.backup.save

import dev.obnofen.data.saveclient.SaveExportFile

internal class AppPrivateManifestBoundOssFile(
    val file: SaveExportFile,
    val stagedObject: AppPrivateVerifiedOssObject,
) {
    init {
        require(file.objectId == stagedObject.objectId)
        require(file.sizeBytes == stagedObject.sizeBytes && file.sha256 == stagedObject.sha256)
    }

    override fun equals(other: Any?): Boolean =
        this === other ||
            other is AppPrivateManifestBoundOssFile &&
            file == other.file &&
            stagedObject == other.stagedObject

    override fun hashCode(): Int = file.hashCode() * 31 + stagedObject.hashCode()

    override fun toString(): String = "AppPrivateManifestBoundOssFile(file=$file, stagedObject=$stagedObject)"
}
