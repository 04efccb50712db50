/*
 * Uploads one snapshot through HttpSaveVaultApi and OssCloudSaveCoordinator to a local save-vault
 * server, then exports and downloads the snapshot back. Both the API and the OSS endpoint are set
 * to loopback HTTP, which the client's normal endpoint checks would otherwise refuse. The test
 * creates a vault, declares a two-file canonical manifest against the current head, and uploads
 * the reserved objects. It checks that the intent is READY and the head moved, then confirms each
 * restored file matches byte for byte.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.model.GameId
import dev.obnofen.data.saveclient.CreateSaveExportRequest
import dev.obnofen.data.saveclient.CreateSaveUploadIntentRequest
import dev.obnofen.data.saveclient.CreateSaveVaultRequest
import dev.obnofen.data.saveclient.HttpSaveVaultApi
import dev.obnofen.data.saveclient.SaveBranchName
import dev.obnofen.data.saveclient.SaveManifestEntryKind
import dev.obnofen.data.saveclient.SaveManifestFile
import dev.obnofen.data.saveclient.SaveObjectId
import dev.obnofen.data.saveclient.SaveSnapshotManifestRequest
import dev.obnofen.data.saveclient.SaveUploadIntentState
import dev.obnofen.data.saveclient.SaveVaultNetworkPolicy
import dev.obnofen.data.saveclient.SaveVaultResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import stubserver.savevault.DEFAULT_STUB_BEARER
import stubserver.savevault.SaveVaultStubServer

/** Uploads one snapshot to the loopback save-vault stand-in and restores it through the same client. */
class SaveVaultLoopbackRoundTripTest {
    /**
     * Each test gets its own server, closed by stop after the test.
     */
    private val server = SaveVaultStubServer()

    @After
    fun stop() = server.close()

    /**
     * Any non-Success result fails the test with a ClassCastException at the call that produced
     * it.
     */
    private fun <T> SaveVaultResult<T>.value(): T = (this as SaveVaultResult.Success).value

    @Test
    fun aSnapshotUploadedThroughTheClientComesBackByteForByte() = runBlocking {
        val api = HttpSaveVaultApi(server.baseUrl, { DEFAULT_STUB_BEARER }, SaveVaultNetworkPolicy.DEBUG_LOOPBACK_HTTP)
        val endpoint = OssEndpointSetting.debugLoopback(server.baseUrl)
        // Connect and read timeouts of 5,000 ms keep a stalled loopback call from hanging the
        // test.
        val coordinator = OssCloudSaveCoordinator(api, AliyunOssSaveTransferClient(connectTimeoutMillis = 5_000, readTimeoutMillis = 5_000, endpoint = endpoint))
        assertEquals(true, api.status().value().capabilities.upload)
        val vault = api.createVault("vault-request-0001", CreateSaveVaultRequest(GameId("winns.game.local.demo"), "player-0001", "wine-x64")).value()
        val head = api.heads(vault.vaultId).value().heads.single()

        // The namespace path segment is the SHA-256 of a fixed string, giving a stable directory
        // for both files.
        val namespace = "rules/${Sha256Digest.ofBytes("rule.saves".toByteArray()).value}"
        // A 150,000-byte file and an empty file make the transfer exercise both the ranged
        // download and the plain-GET empty case.
        val contents = mapOf("$namespace/slot1.sav" to ByteArray(150_000) { (it % 241).toByte() }, "$namespace/empty.sav" to ByteArray(0))
        val manifest = SaveSnapshotManifestRequest.canonical(
            contents.map { (path, bytes) -> SaveManifestFile(PortableRelativePath.parse(path), SaveManifestEntryKind.FILE, bytes.size.toLong(), Sha256Digest.ofBytes(bytes)) },
        )
        val intent = api.createUploadIntent(
            vault.vaultId, "intent-request-0001", CreateSaveUploadIntentRequest(SaveBranchName("main"), head.revision, null, false, manifest),
        ).value()
        // Each reservation's ordinal indexes the canonical manifest, not the contents map. The
        // bytes are looked up by that entry's path, so the mapping stays right even if canonical()
        // reorders the files.
        val sources = intent.objects.associate { it.reservationId to ByteArraySource(contents.getValue(manifest.files[it.ordinal].relativePath.value)) }
        val uploaded = coordinator.uploadAndFinalize(intent, sources) as OssCloudSaveUploadFlowResult.Completed
        assertEquals(SaveUploadIntentState.READY, uploaded.intent.state)
        assertEquals(intent.reservedSnapshotId, api.heads(vault.vaultId).value().heads.single().headSnapshotId)

        val snapshot = api.snapshots(vault.vaultId, 0, 50).value().items.single()
        val plan = api.createExport(vault.vaultId, CreateSaveExportRequest(listOf(snapshot.snapshotId))).value()
        val targets = HashMap<SaveObjectId, MemoryTarget>()
        // The target factory is called once per remote object and remembers each target by object
        // id, so the restored bytes can be matched to files afterwards.
        val downloaded = coordinator.downloadAndVerify(plan.downloadTickets.single()) { remote -> MemoryTarget().also { targets[remote.objectId] = it } }
        assertEquals(2, (downloaded as OssCloudSaveDownloadFlowResult.Completed).objects.size)
        // Each exported file names its object id, and that id leads to the bytes written for it.
        plan.files.forEach { file -> assertArrayEquals(contents.getValue(file.relativePath.value), targets.getValue(file.objectId).bytes) }
    }
}
