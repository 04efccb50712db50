/*
 * Stores a move request as a version int 1 followed by six modified-UTF-8 strings, and parses such
 * a frame back. decode checks the size range, the version, that no bytes remain after the sixth
 * string and that every field is non-blank; a failed check throws IllegalArgumentException.
 */
package com.caltania.winns.backup.archive

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

internal data class MoveIntent(
    val taskId: String,
    val gameId: String,
    val targetId: String,
    val root: String,
    val rootIdentity: String,
    val saveProof: String,
) {
    fun encode(): ByteArray = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).use { out ->
            out.writeInt(1)
            // Field order here must match the constructor argument order read back in decode.
            listOf(taskId, gameId, targetId, root, rootIdentity, saveProof).forEach(out::writeUTF)
        }
    }.toByteArray()

    companion object {
        fun decode(bytes: ByteArray): MoveIntent {
            require(bytes.size in 16..16384)
            return DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                require(input.readInt() == 1)
                MoveIntent(input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF())
                    .also { intent -> require(input.available() == 0 && listOf(intent.taskId, intent.gameId, intent.targetId, intent.root, intent.rootIdentity, intent.saveProof).all { value -> value.isNotBlank() }) }
            }
        }
    }
}
