/*
 * Converts a LocalInstallation to a binary payload and back, keyed by installation id. Decode
 * reads each field in exactly the order encode writes it, so both methods must change together.
 */
package dev.obnofen.data.backup

import dev.obnofen.core.backup.DeviceId
import dev.obnofen.core.backup.InstallationId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.game.LocalInstallation
import dev.obnofen.core.model.GameId

object LocalInstallationCodec : BinaryRecordCodec<LocalInstallation> {
    override val typeId: String = "local-installation"
    override fun recordKey(value: LocalInstallation): String = value.installationId.value
    override fun revision(value: LocalInstallation): Long = value.revision
    override fun encode(value: LocalInstallation): ByteArray = binaryPayload {
        int(value.schemaVersion); text(value.installationId.value); text(value.gameId.value); text(value.deviceId.value); enum(value.state)
        // The three optional values go through nullableText so that absence round-trips as null.
        // The entry point is stored as its string form.
        nullableText(value.storageLocationToken); nullableText(value.entryPoint?.value); nullableText(value.runtimeBindingId); long(value.revision)
    }
    @Throws(RecordDecodeException::class)
    override fun decode(bytes: ByteArray): LocalInstallation = decodePayload(bytes) {
        // The entry point string is turned back into a path with PortableRelativePath.parse.
        LocalInstallation(
            schemaVersion = int(),
            installationId = text().let(::InstallationId),
            gameId = text().let(::GameId),
            deviceId = text().let(::DeviceId),
            state = enum(),
            storageLocationToken = nullableText(),
            entryPoint = nullableText()?.let(PortableRelativePath::parse),
            runtimeBindingId = nullableText(),
            revision = long(),
        )
    }
}
