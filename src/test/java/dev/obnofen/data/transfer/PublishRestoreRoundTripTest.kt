/*
 * Publishes one game archive to an in-memory provider through GameArchivePublishExecutor, restores
 * it through GameArchiveRestoreExecutor, and checks the remote keys and rebuilt files after the
 * happy path and after each refusal. The publish and restore helpers fill every argument a test
 * leaves out from the shared GameFixture. Their checkpoint stores sit in separate subfolders of
 * one temporary folder. Restore takes the Published result and wraps its index and index object as
 * the card it restores from. Both helpers read the provider field at call time, so a test can swap
 * in another provider before it publishes.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * One game archive goes up through the publish executor and comes back through the restore
 * executor against the in-memory provider; each failure path stops before the next record.
 */
class PublishRestoreRoundTripTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Held in a var so the streaming test can replace it; the replacement must happen before
     * publish, because restore talks to whatever this field holds when it runs.
     */
    private var provider: InMemoryArchiveProvider = InMemoryArchiveProvider()
    private val fixture = GameFixture()

    /**
     * Each name resolves to its own directory under the temporary root, so upload and download
     * checkpoints are kept apart.
     */
    private fun checkpoints(name: String) = FileArchiveTransferCheckpointStore(folder.root.toPath().resolve(name))

    /**
     * Default arguments are evaluated on every call, so each publish gets a fresh executor over
     * the current provider and a fresh ListObjectSource.
     */
    private fun publish(
        executor: GameArchivePublishExecutor = GameArchivePublishExecutor(provider, checkpoints("upload")),
        request: LazyGameArchivePublishRequest = fixture.publishRequest(),
    ) = runBlocking { executor.executeLazy(request) }

    private fun restore(
        published: GameArchivePublishResult.Published,
        backupId: BackupId = fixture.backupId,
        materializer: GameArchiveMaterializationPort = MemoryMaterializer(),
        beforeCommit: suspend () -> Boolean = { true },
        staging: MemoryRestoreStaging = MemoryRestoreStaging(),
    ) = runBlocking {
        // The commit gate is passed in as beforeMaterialization; the refusal test below expects
        // COMMIT_NOT_AUTHORIZED with no files written, so the gate is consulted before the
        // materializer runs.
        GameArchiveRestoreExecutor(provider, checkpoints("download"), beforeMaterialization = beforeCommit).execute(
            GameArchiveRestoreRequest(
                restoreTaskId = TransferTaskId("restore-task-0001"),
                scope = GameFixture.scope,
                rootContext = GameFixture.rootContext,
                card = ValidatedRemoteGameArchiveCard(published.index, published.indexObject),
                backupId = backupId,
                staging = staging,
                materializer = materializer,
            ),
        )
    }

    @Test
    fun publishedGameRestoresToTheSameFiles() {
        val source = fixture.source()
        // The source is kept so the test can read back which objects the executor reported as
        // verified.
        val published = publish(request = fixture.publishRequest(objects = source)) as GameArchivePublishResult.Published

        // The fixture's single object must be reported verified exactly once.
        assertEquals(listOf(fixture.archiveObject.objectId), source.verified)
        assertEquals(fixture.backupId, published.index.archives.single().backupId)
        // The archive object is stored under a key built from its compressed (stored) hash, and a
        // completion record is written under the backup id.
        assertTrue(provider.objects.containsKey(GameArchiveLayoutV1.archiveObject(fixture.archiveObject.storedSha256)))
        assertTrue(provider.objects.containsKey(GameArchiveLayoutV1.backupCompletion(fixture.backupId)))

        val materializer = MemoryMaterializer()
        val restored = restore(published, materializer = materializer)

        assertTrue(restored.toString(), restored is GameArchiveRestoreResult.Restored)
        assertEquals(fixture.manifest, (restored as GameArchiveRestoreResult.Restored).manifest)
        // The file is compared with the uncompressed bytes, so this also shows that the restore
        // decoded the zstd object.
        assertArrayEquals(fixture.plain, materializer.files.getValue("bin/game.exe"))
    }

    @Test
    fun pipelinedPublicationRestoresToTheSameFiles() {
        // Runs with lazy object concurrency 2 over the fixture's single object.
        val executor = GameArchivePublishExecutor(provider, checkpoints("upload"), lazyObjectConcurrency = 2)
        val published = publish(executor) as GameArchivePublishResult.Published
        val materializer = MemoryMaterializer()

        assertTrue(restore(published, materializer = materializer) is GameArchiveRestoreResult.Restored)
        assertArrayEquals(fixture.plain, materializer.files.getValue("bin/game.exe"))
    }

    @Test
    fun streamingProviderRoundTripsThroughRangeSpools() {
        val streaming = StreamingInMemoryArchiveProvider()
        provider = streaming
        // Readback after upload goes through in-memory range spools, which the streaming provider
        // feeds.
        val executor = GameArchivePublishExecutor(provider, checkpoints("upload"), readbackSpools = MemoryReadbackSpools)
        val published = publish(executor) as GameArchivePublishResult.Published
        // Captured between publish and restore, so the later assertion can tell upload streaming
        // and restore streaming apart.
        val uploadStreamed = streaming.streamedRanges
        val materializer = MemoryMaterializer()

        assertTrue(restore(published, materializer = materializer) is GameArchiveRestoreResult.Restored)
        // A nonzero count after publish shows the upload readback streamed; a higher count
        // afterwards shows the restore streamed as well.
        assertTrue(uploadStreamed > 0 && streaming.streamedRanges > uploadStreamed)
        assertArrayEquals(fixture.plain, materializer.files.getValue("bin/game.exe"))
    }

    @Test
    fun incrementalRestoreAppliesEachObjectThenCleansStagingAfterCommit() {
        val published = publish() as GameArchivePublishResult.Published
        val materializer = IncrementalMemoryMaterializer()
        val staging = MemoryRestoreStaging()

        assertTrue(restore(published, materializer = materializer, staging = staging) is GameArchiveRestoreResult.Restored)
        assertEquals(listOf(fixture.archiveObject.objectId), materializer.applied)
        assertArrayEquals(fixture.plain, materializer.delegate.files.getValue("bin/game.exe"))
        // Staging is cleaned once, and only after the commit succeeds.
        assertEquals(1, staging.cleanedTasks)
    }

    @Test
    fun incrementalRestoreStopsAtARefusedObject() {
        val published = publish() as GameArchivePublishResult.Published
        val materializer = IncrementalMemoryMaterializer(refuseObjects = true)
        val staging = MemoryRestoreStaging()

        val result = restore(published, materializer = materializer, staging = staging) as GameArchiveRestoreResult.Failed

        assertEquals(GameArchiveRestoreFailureCode.MATERIALIZATION, result.failure.code)
        // The incremental materializer refuses the first object, so its delegate never rebuilds a
        // file, and staging is left in place for a later attempt.
        assertTrue(materializer.delegate.files.isEmpty())
        assertEquals(0, staging.cleanedTasks)
    }

    @Test
    fun refusedManifestPublicationWritesNoMetadata() {
        // The manifest gate returns false before anything describing the backup is published.
        val result = publish(request = fixture.publishRequest(beforeManifestPublication = { false }))

        assertEquals(
            GameArchivePublishFailureCode.COMMIT_NOT_AUTHORIZED,
            (result as GameArchivePublishResult.Failed).failure.code,
        )
        // With the gate refused, neither the manifest nor the game index exists remotely.
        assertFalse(provider.objects.containsKey(GameArchiveLayoutV1.backupManifest(fixture.backupId)))
        assertFalse(provider.objects.containsKey(GameArchiveLayoutV1.gameIndex(fixture.gameId)))
    }

    @Test
    fun sourceInvalidatedBeforeIndexLeavesTheIndexUnwritten() {
        val executor = GameArchivePublishExecutor(
            provider,
            checkpoints("upload"),
            sourceStillValidBeforeIndexPublication = { false },
        )

        val result = publish(executor) as GameArchivePublishResult.Failed

        assertEquals(GameArchivePublishFailureCode.SOURCE_MISSING, result.failure.code)
        // The manifest is already written when the source check fails, so it is published before
        // the index is; only the index is missing.
        assertTrue(provider.objects.containsKey(GameArchiveLayoutV1.backupManifest(fixture.backupId)))
        assertFalse(provider.objects.containsKey(GameArchiveLayoutV1.gameIndex(fixture.gameId)))
    }

    @Test
    fun sourceThatDisagreesWithItsObjectRecordIsNotUploaded() {
        // Pairs the compressed object's record (its stored size and hash) with the uncompressed
        // bytes, so the bytes disagree with what the record declares.
        val wrongSource = ListObjectSource(
            listOf(PreparedGameArchiveObject(fixture.archiveObject, ByteArrayArchiveSource(fixture.plain))),
            fixture.manifest,
        )

        val result = publish(request = fixture.publishRequest(objects = wrongSource)) as GameArchivePublishResult.Failed

        assertEquals(GameArchivePublishFailureCode.SOURCE_MISSING, result.failure.code)
        // No upload session was ever opened, so the mismatch is caught before precreate.
        assertEquals(0, provider.precreateCalls)
    }

    @Test
    fun restoreOfAVersionMissingFromTheIndexIsRefused() {
        val published = publish() as GameArchivePublishResult.Published

        // This backup id never appears in the published index.
        val result = restore(published, backupId = BackupId("backup-00000002")) as GameArchiveRestoreResult.Failed

        assertEquals(GameArchiveRestoreFailureCode.VERSION_NOT_IN_INDEX, result.failure.code)
    }

    @Test
    fun restoreFailsWhenAStoredObjectIsGoneRemotely() {
        val published = publish() as GameArchivePublishResult.Published
        // Deletes the stored object after publication, so the index still names an object the
        // provider no longer has.
        provider.objects.remove(GameArchiveLayoutV1.archiveObject(fixture.archiveObject.storedSha256))
        val materializer = MemoryMaterializer()

        val result = restore(published, materializer = materializer) as GameArchiveRestoreResult.Failed

        assertEquals(GameArchiveRestoreFailureCode.OBJECT_MISSING, result.failure.code)
        // The missing object stops the restore before any file is written.
        assertTrue(materializer.files.isEmpty())
    }

    @Test
    fun restoreIsNotCommittedWhenTheCommitGateRefuses() {
        val published = publish() as GameArchivePublishResult.Published
        val materializer = MemoryMaterializer()

        val result = restore(published, materializer = materializer, beforeCommit = { false }) as GameArchiveRestoreResult.Failed

        assertEquals(GameArchiveRestoreFailureCode.COMMIT_NOT_AUTHORIZED, result.failure.code)
        assertTrue(materializer.files.isEmpty())
    }
}
