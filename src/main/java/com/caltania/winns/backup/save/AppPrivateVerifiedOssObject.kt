/*
 * Bundles a stored object's id, byte size, SHA-256 digest and local file path, and accepts only an
 * absolute, already normalized path. Equality and hashing cover all four values, while the text
 * form leaves the path out.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.data.saveclient.SaveObjectId
import java.nio.file.Path

/** File-backed OSS object whose path is usable only inside app private storage. */
internal class AppPrivateVerifiedOssObject(
    objectId: SaveObjectId,
    val sizeBytes: Long,
    sha256: Sha256Digest,
    privateFile: Path,
) {
    val objectId = objectId
    val sha256 = sha256
    init {
        // A relative path, or one with segments such as "." or ".." that normalize() would remove,
        // throws IllegalArgumentException at construction.
        require(privateFile.isAbsolute && privateFile == privateFile.normalize())
    }
    val privateFile: Path = privateFile
    override fun toString(): String =
        "AppPrivateVerifiedOssObject(objectId=$objectId, sizeBytes=$sizeBytes, sha256=$sha256, " +
            "privateFile=[REDACTED])"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppPrivateVerifiedOssObject) return false
        return objectId == other.objectId &&
            sizeBytes == other.sizeBytes &&
            sha256 == other.sha256 &&
            privateFile == other.privateFile
    }

    override fun hashCode(): Int =
        ((objectId.hashCode() * 31 + sizeBytes.hashCode()) * 31 + sha256.hashCode()) * 31 + privateFile.hashCode()
}
