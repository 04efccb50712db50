/*
 * Checks the lazy archive plan that splits a game folder into stored objects plus a manifest, and
 * the local release that uses such a manifest. The first test walks the plan as a transfer would:
 * prepareNext for each index, read and hash the stored bytes, decode them, mark the object
 * verified, and call finishManifest only after every object is verified. It then rebuilds each
 * file from the manifest's extents. Other tests hand a manifest to GameArchiveLocalRelease,
 * rebuild a plan whose work folder was cut off mid-header, and parse an unquoted DOS path.
 */
package com.caltania.winns.backup.archive

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.archive.ArchiveCompression
import dev.obnofen.core.backup.provider.ArchiveProviderId
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.ProviderRequestId
import dev.obnofen.core.model.GameId
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CaltaniaGameArchiveLazyPlanTest {
    /**
     * Shared by every plan test; the release test reuses its task, backup, game and target ids so
     * the descriptor matches the plan.
     */
    private val request = CaltaniaGameArchivePlanRequest(
        publicationTaskId = TransferTaskId("upload-task-0001"),
        backupId = BackupId("backup-00000001"),
        gameId = GameId("winns.game.test01"),
        targetId = "shortcut:1:test.desktop",
    )

    @Test
    fun objectsDecodeBackToTheSourceFilesAndManifestListsThem() = runBlocking {
        val root = Files.createTempDirectory("game")
        val work = Files.createTempDirectory("work")
        // 30,000 copies of an 11-byte phrase, 330,000 bytes that compress well.
        val text = "level data ".repeat(30_000).toByteArray()
        // A fixed seed keeps these incompressible bytes the same on every run.
        val noise = Random(7).nextBytes(70_000)
        Files.write(root.resolve("game.exe"), noise)
        Files.createDirectories(root.resolve("data/empty"))
        Files.write(root.resolve("data/level.txt"), text)
        // An empty file and an empty folder check that zero-length entries still reach the
        // manifest.
        Files.write(root.resolve("data/zero.bin"), ByteArray(0))
        val recipe = "{\"v\":1}"
        // 128 KiB objects against about 400 KB of source force several objects, and availableBytes
        // reports 1 TiB (1 shl 40) so space never limits the plan.
        val plan = (buildLazyPlan(
            request, root, work,
            limits = CaltaniaArchivePlanningLimits(targetObjectBytes = 128L * 1024L),
            extraFiles = mapOf(PortableRelativePath.parse(".__winns_archive__/runtime-v1.json") to recipe.toByteArray()),
            availableBytes = { 1L shl 40 },
        ) as CaltaniaGameArchiveLazyPlanResult.Ready).plan
        plan.use {
            // Text, random and recipe bytes: 330,000 + 70,000 + 7 = 400,007; the empty file adds
            // nothing.
            assertEquals(text.size + noise.size + recipe.length.toLong(), plan.sourceBytes)
            val plainObjects = mutableMapOf<String, ByteArray>()
            var index = 0
            while (index < plan.objectCount) {
                // checkNotNull fails the test if an index below objectCount has nothing to
                // prepare.
                val prepared = checkNotNull(plan.prepareNext(index))
                val stored = ByteArray(prepared.storedSource.sizeBytes.toInt())
                // read must fill the whole buffer in one call and return the count it copied.
                assertEquals(stored.size, prepared.storedSource.read(0L, stored, 0, stored.size))
                // storedSha256 is taken over the stored form, so it is checked before decoding.
                assertEquals(prepared.archiveObject.storedSha256, Sha256Digest.ofBytes(stored))
                // Keyed by object id so the manifest's extents can find the plain bytes.
                plainObjects[prepared.archiveObject.objectId.value] =
                    WinNsArchiveCodec.decoder(prepared.archiveObject.compression, stored.inputStream()).readBytes()
                // Each object is marked verified before the next is prepared, which lets the plan
                // drop its spool.
                plan.objectVerified(prepared.archiveObject.objectId)
                index += 1
            }
            // The repetitive text compresses; the random bytes are stored as they are.
            assertTrue(plainObjects.size > 1)
            val manifest = plan.finishManifest()
            // At least one object is ZSTD, which the repeated text allows.
            assertTrue(manifest.objects.any { it.compression == ArchiveCompression.ZSTD })
            assertEquals(
                setOf(".__winns_archive__/runtime-v1.json", "data/level.txt", "data/zero.bin", "game.exe"),
                manifest.files.map { it.relativePath.value }.toSet(),
            )
            // The empty folder is listed as a directory, not a file.
            assertTrue(manifest.directories.any { it.relativePath.value == "data/empty" })
            manifest.files.forEach { file ->
                val rebuilt = ByteArray(file.sizeBytes.toInt())
                file.extents.forEach { extent ->
                    plainObjects.getValue(extent.objectId.value).copyInto(
                        rebuilt, extent.fileOffset.toInt(),
                        extent.objectPlainOffset.toInt(), (extent.objectPlainOffset + extent.length).toInt(),
                    )
                }
                assertEquals(file.sha256, Sha256Digest.ofBytes(rebuilt))
                val source: Path = root.resolve(file.relativePath.value)
                // The recipe has no file under root, so only real files are compared byte for
                // byte; the hash check above covers the rest.
                if (Files.exists(source)) assertArrayEquals(Files.readAllBytes(source), rebuilt)
            }
            // Verified objects leave no local spool behind.
            val workRoot = Files.list(work).use { it.toList() }.single()
            Files.list(workRoot).use { entries ->
                assertFalse(entries.anyMatch { it.fileName.toString().endsWith(".data") })
            }
            // Past the last object, prepareNext returns null.
            assertNull(plan.prepareNext(index))
        }
    }

    @Test
    fun moveToCloudReleasesPublishedFilesButKeepsSavesAndConfig() = runBlocking {
        val root = Files.createTempDirectory("game")
        // 4,000 random bytes, the figure the release reports once game.exe is gone.
        Files.write(root.resolve("game.exe"), Random(3).nextBytes(4_000))
        Files.createDirectories(root.resolve("saves"))
        Files.write(root.resolve("saves/slot1.sav"), byteArrayOf(1, 2, 3))
        Files.write(root.resolve("settings.ini"), "fullscreen=1".toByteArray())
        // Every object is prepared and marked verified without being read, just to reach a
        // manifest.
        val manifest = (buildLazyPlan(request, root, Files.createTempDirectory("work"), availableBytes = { 1L shl 40 })
            as CaltaniaGameArchiveLazyPlanResult.Ready).plan.use { plan ->
            for (index in 0 until plan.objectCount) {
                plan.objectVerified(checkNotNull(plan.prepareNext(index)).archiveObject.objectId)
            }
            plan.finishManifest()
        }
        // Every hook says yes: the root is the test folder, it is exclusive, saves are proven and
        // the idle lease closes with no effect.
        val release = GameArchiveLocalRelease(
            privateRoot = Files.createTempDirectory("private"),
            resolveRoot = { _, _ -> root },
            isExclusiveRoot = { _, _ -> true },
            verifySaveProtection = { _, _, _ -> "saves-proven" },
            beginIdleLease = { AutoCloseable {} },
        )
        // The descriptor carries the plan's request ids and the manifest's hash.
        val descriptor = GameArchiveOperationDescriptor(
            kind = GameArchiveOperationKind.UPLOAD,
            taskId = request.publicationTaskId,
            backupId = request.backupId,
            gameId = request.gameId,
            targetId = request.targetId,
            scope = ProviderArchiveScope(ArchiveProviderId("baidu-drive"), "account-0001"),
            rootContext = ProviderRequestContext(ProviderRequestId("request-1"), "idempotency-1"),
            displayName = "Test",
            createdAtEpochMillis = 1L,
            completedAtEpochMillis = 2L,
            manifestObjectSha256 = manifest.manifestSha256,
        )
        // inspect must find the game eligible before a move can be authorized with that result.
        val eligible = release.inspect(request.gameId, request.targetId) as GameArchiveMoveInspection.Eligible
        assertTrue(release.authorizeMove(request.publicationTaskId, request.gameId, request.targetId, eligible))
        // A second task gets records of its own rather than sharing the first task's.
        assertFalse(release.hasMoveAuthorization(TransferTaskId("upload-task-0002")))
        // sourceTreeStillMatches true tells the release the folder has not changed since the plan.
        val result = release.releasePublished(descriptor, manifest, sourceTreeStillMatches = true) { true }
        // 4,000 is the size of game.exe, the one file removed while saves/slot1.sav and
        // settings.ini stay.
        assertEquals(GameArchiveLocalReleaseResult.Completed(4_000L, 2), result)
        assertFalse(Files.exists(root.resolve("game.exe")))
        assertTrue(Files.exists(root.resolve("saves/slot1.sav")) && Files.exists(root.resolve("settings.ini")))
    }

    @Test
    fun aPlanCutOffWhileWritingItsFirstHeaderIsBuiltAgain() = runBlocking {
        val root = Files.createTempDirectory("game")
        Files.write(root.resolve("game.exe"), Random(5).nextBytes(4_000))
        val work = Files.createTempDirectory("work")
        (buildLazyPlan(request, root, work, availableBytes = { 1L shl 40 }) as CaltaniaGameArchiveLazyPlanResult.Ready).plan.close()
        val workRoot = Files.list(work).use { it.toList() }.single()
        // Deleting source.plan and leaving a .part file gives the state of a build cut off while
        // writing its first header.
        Files.delete(workRoot.resolve("source.plan"))
        Files.write(workRoot.resolve("record-cut.part"), byteArrayOf(1))

        val again = buildLazyPlan(request, root, work, availableBytes = { 1L shl 40 })
        assertTrue(again.toString(), again is CaltaniaGameArchiveLazyPlanResult.Ready)
        (again as CaltaniaGameArchiveLazyPlanResult.Ready).plan.close()
        // The rebuild also clears the leftover part file.
        assertFalse(Files.exists(workRoot.resolve("record-cut.part")))
    }

    @Test
    fun unquotedShortcutPathEndsAtTheExecutable() {
        // Unquoted, the path has spaces; parsing stops at the segment ending .exe, so -windowed is
        // not a segment and the drive is D.
        val parsed = ExecutableDosPath.parse("D:\\Games\\My Game\\game.exe -windowed")
        assertEquals('D', parsed?.driveLetter)
        assertEquals(listOf("Games", "My Game", "game.exe"), parsed?.segments)
    }
}
