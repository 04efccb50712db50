/*
 * Tests SaveCaptureExecutor on real files in a temporary folder: world.dat holds 10,000 patterned
 * bytes, slot1.sav holds 10 and empty.sav holds none. Each run authorizes a fresh plan over the
 * Saves folder, then captures into a MemoryBlobStore with 4 KiB chunks and a fixed clock. A
 * success yields a healthy snapshot with a manifest of files and extents. Store failures,
 * mismatched blobs, files rewritten mid-capture and authorization lapsing mid-capture each end
 * with no snapshot and a failed rule outcome.
 */
package dev.obnofen.data.save.capture

import dev.obnofen.core.backup.CaptureGroupId
import dev.obnofen.core.backup.DeviceId
import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.SaveBlobPutResult
import dev.obnofen.core.backup.save.SaveBlobStoreFailure
import dev.obnofen.core.backup.save.SaveSnapshotHealthState
import dev.obnofen.core.model.GameId
import dev.obnofen.data.save.SaveTestPlans
import dev.obnofen.data.save.scan.SaveExecutionLimits
import dev.obnofen.data.save.scan.SaveRuleScanOutcome
import dev.obnofen.data.save.scan.SaveRuleScanState
import dev.obnofen.data.save.scan.SaveScanFailure
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.nio.file.Files
import java.nio.file.Path

class SaveCaptureExecutorTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var root: Path
    private lateinit var saves: Path
    /**
     * Byte i is i mod 251; since 4096 mod 251 is 80, each chunk starts at a different point in the
     * pattern, so the three chunks hash differently and are stored as three blobs.
     */
    private val big = ByteArray(10_000) { (it % 251).toByte() }

    @Before
    fun layOutSaves() {
        // toRealPath resolves any symbolic links in the temporary path, so the plan's root is the
        // real location the scan walks.
        root = folder.root.toPath().toRealPath()
        saves = Files.createDirectories(root.resolve("drive_c/Saves"))
        Files.write(saves.resolve("world.dat"), big)
        Files.writeString(saves.resolve("slot1.sav"), "first slot")
        Files.write(saves.resolve("empty.sav"), ByteArray(0))
    }

    /**
     * Files up to 409,600,000 bytes; chunks and I/O buffers of 4096 bytes.
     */
    private val limits = SaveExecutionLimits(maximumFileBytes = 4096L * 100_000L, blobChunkBytes = 4096, ioBufferBytes = 4096)

    private fun capture(
        store: SaveTestPlans.MemoryBlobStore,
        clock: () -> Long = { SaveTestPlans.NOW },
    ): SaveCaptureResult = runBlocking {
        val plan = SaveTestPlans.authorized(SaveTestPlans.plan(root, saves))
        SaveCaptureExecutor(store, limits, clock).capture(
            SaveCaptureRequest(
                plans = listOf(plan),
                snapshotId = SaveSnapshotId("snapshot-0001"),
                vaultId = SaveVaultId("vault-0001"),
                gameId = GameId("winns.game.local.demo"),
                sourceDeviceId = DeviceId("device-0001"),
                compatibilityGroup = "wine-x64",
                captureProfileId = "catalog-save-v1",
                captureGroupId = CaptureGroupId("capture-group-0001"),
                parentSnapshotIds = emptyList(),
            ),
        )
    }

    /**
     * A failed run still reports the scan totals: 3 files and 10,000 + 10 + 0 = 10,010 bytes.
     */
    private fun failedWith(failure: SaveScanFailure) = SaveCaptureResult.NoSnapshot(
        SaveCaptureTerminalState.FAILED,
        listOf(SaveRuleScanOutcome("rule.saves", SaveRuleScanState.FAILED, 3, 10_010L, failure)),
    )

    @Test
    fun capturesHashedChunkedFilesIntoAHealthySnapshot() {
        val store = SaveTestPlans.MemoryBlobStore()
        val snapshot = (capture(store) as SaveCaptureResult.Complete).snapshot
        // Keyed by file name alone, since the relative path carries the rule namespace prefix.
        val files = snapshot.manifest.files.associateBy { it.relativePath.value.substringAfterLast('/') }
        assertEquals(setOf("empty.sav", "slot1.sav", "world.dat"), files.keys)
        assertEquals(Sha256Digest.ofBytes(big), files.getValue("world.dat").sha256)
        // 10,000 bytes in 4 KiB chunks: 4096 + 4096 + 1808, laid end to end.
        assertEquals(listOf(0L, 4096L, 8192L), files.getValue("world.dat").extents.map { it.fileOffset })
        assertEquals(emptyList<Any>(), files.getValue("empty.sav").extents)
        // Three chunks of world.dat plus one for slot1.sav; empty.sav has no extents and adds no
        // blob.
        assertEquals(4, store.blobs.size)
        assertEquals(10_010L, snapshot.manifest.declaredBytes)
        assertEquals(3L, snapshot.manifest.captureProfileRevision)
        assertEquals(SaveSnapshotHealthState.HEALTHY, snapshot.health.state)
    }

    @Test
    fun anEmptyTargetGivesNoSnapshot() {
        // Leaves Saves as an empty folder, which ends as EMPTY with no counts.
        Files.list(saves).use { paths -> paths.forEach(Files::delete) }
        assertEquals(
            SaveCaptureResult.NoSnapshot(SaveCaptureTerminalState.EMPTY, listOf(SaveRuleScanOutcome("rule.saves", SaveRuleScanState.EMPTY))),
            capture(SaveTestPlans.MemoryBlobStore()),
        )
    }

    @Test
    fun storeFailuresAndSourceChangesNeverYieldASnapshot() {
        // Every put is answered Unavailable without reading, which surfaces as BLOB_FAILURE.
        val unavailable = SaveTestPlans.MemoryBlobStore { SaveBlobPutResult.Unavailable(SaveBlobStoreFailure.IO_FAILURE) }
        assertEquals(failedWith(SaveScanFailure.BLOB_FAILURE), capture(unavailable))
        // The store claims success for a blob with a different digest and size, which the executor
        // reports as BLOB_CORRUPT.
        val otherBlob = SaveTestPlans.MemoryBlobStore { blob ->
            SaveBlobPutResult.Stored(blob.copy(sha256 = Sha256Digest.ofBytes("other".toByteArray()), sizeBytes = 5))
        }
        assertEquals(failedWith(SaveScanFailure.BLOB_CORRUPT), capture(otherBlob))
        // The file is rewritten (same size) while its blobs are being stored.
        val changing = SaveTestPlans.MemoryBlobStore { blob ->
            if (blob.sizeBytes == 10L) Files.writeString(saves.resolve("slot1.sav"), "other slot")
            null
        }
        assertEquals(failedWith(SaveScanFailure.SOURCE_CHANGED), capture(changing))
    }

    @Test
    fun anAuthorizationThatLapsesMidCaptureStopsIt() {
        var now = SaveTestPlans.NOW
        // The first put moves the clock to EXPIRES, so the executor's next check finds the
        // authorization no longer fresh.
        val store = SaveTestPlans.MemoryBlobStore { now = SaveTestPlans.EXPIRES; null }
        val result = capture(store) { now } as SaveCaptureResult.NoSnapshot
        assertEquals(failedWith(SaveScanFailure.AUTHORIZATION_EXPIRED), result)
    }
}
