/*
 * Deletes a game's original local install only after an upload has published an archive whose
 * files are proven identical to it. The work is split across three steps that must run in order.
 * `inspect` qualifies a root. `authorizeMove` re-inspects it and writes a `.mode` marker followed
 * by a `.intent` record under the private records directory. `releasePublished` validates those
 * records against the published manifest, re-inspects the root while holding an idle lease, and
 * matches the whole tree against the manifest. It then deletes file by file, writing an
 * append-only journal as it goes. Once a journal exists, every later call reports the earlier
 * outcome and never deletes again.
 */
package com.caltania.winns.backup.archive

import android.content.Context

import com.caltania.winns.backup.save.AppPrivateSavePlanPolicy
import com.caltania.winns.backup.save.LocalOssSaveProfilesRead
import com.caltania.winns.backup.save.OssSaveProfileInspector
import com.caltania.winns.backup.save.CaltaniaSaveRuntimeGate
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.CaltaniaShortcutCanonicalGameIdentityPort
import com.caltania.winns.save.CaltaniaSaveLocationResolver

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.archive.ArchiveFile
import dev.obnofen.core.backup.archive.ArchiveLogicalRoot
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.model.GameId

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The checks are injected as functions. `resolveRoot` returns null when the game no longer maps to
 * a root. `verifySaveProtection` returns an opaque proof string, or null when saves are not proven
 * safe. A null lease from `beginIdleLease` turns a release into Pending rather than a failure.
 */
class GameArchiveLocalRelease(
    private val privateRoot: Path,
    private val resolveRoot: (targetId: String, gameId: GameId) -> Path?,
    private val isExclusiveRoot: (targetId: String, root: Path) -> Boolean,
    private val verifySaveProtection: suspend (GameId, String, Path) -> String?,
    private val beginIdleLease: () -> AutoCloseable?,
) {
    /**
     * Holds three files per task, `.mode`, `.intent` and `.journal`, whose shared stem comes from
     * `hashName` of the task id.
     */
    private val records = privateRoot.resolve("game-archive-local-release")

    suspend fun inspect(
        gameId: GameId,
        targetId: String,
    ): GameArchiveMoveInspection = withContext(Dispatchers.IO) {
        // The checks run cheapest-first and each returns its own Ineligible reason: resolve and
        // normalize the root, read its identity, require exclusive use, then obtain a save proof.
        // An Eligible result therefore carries exactly the three values that authorization and
        // release later compare.
        try {
            val root = resolveRoot(targetId, gameId)
                ?.toAbsolutePath()
                ?.normalize()
                ?: return@withContext GameArchiveMoveInspection.Ineligible("游戏来源已变化")
            val identity = rootIdentity(root)
                ?: return@withContext GameArchiveMoveInspection.Ineligible("无法确认原安装目录身份")
            if (!isExclusiveRoot(targetId, root)) {
                return@withContext GameArchiveMoveInspection.Ineligible("该目录还被其他游戏使用")
            }
            val saveProof = verifySaveProtection(gameId, targetId, root)
                ?: return@withContext GameArchiveMoveInspection.Ineligible("存档位置尚未完整验证")
            GameArchiveMoveInspection.Eligible(root, identity, saveProof)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            GameArchiveMoveInspection.Ineligible("无法安全检查原安装目录")
        }
    }

    suspend fun authorizeMove(
        taskId: TransferTaskId,
        gameId: GameId,
        targetId: String,
        expected: GameArchiveMoveInspection.Eligible,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // The fresh inspection must equal the one the caller approved. If the root, its
            // identity or the save proof changed in between, authorization is refused instead of
            // recording stale values.
            val current = inspect(gameId, targetId) as? GameArchiveMoveInspection.Eligible
                ?: return@withContext false
            if (current != expected) return@withContext false
            val intent = MoveIntent(
                taskId = taskId.value,
                gameId = gameId.value,
                targetId = targetId,
                root = current.root.toString(),
                rootIdentity = current.rootIdentity,
                saveProof = current.saveProof,
            )
            val encoded = intent.encode()
            // The marker is written first, and `&&` writes the intent only if the marker
            // succeeded. A crash between the two therefore leaves a marker without an intent,
            // which `releasePublished` reports as Failed rather than NotRequested. Because
            // `createPrivateRecord` accepts an existing record with identical bytes, retrying with
            // the same inspection returns true.
            createPrivateRecord(requiredPath(taskId), requiredBytes(taskId, encoded)) &&
                createPrivateRecord(intentPath(taskId), encoded)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
    }

    /**
     * Either record is enough, so a half-written authorization still counts as requested.
     */
    fun hasMoveAuthorization(taskId: TransferTaskId): Boolean =
        Files.exists(requiredPath(taskId), LinkOption.NOFOLLOW_LINKS) ||
            Files.exists(intentPath(taskId), LinkOption.NOFOLLOW_LINKS)

    internal suspend fun releasePublished(
        descriptor: GameArchiveOperationDescriptor,
        manifest: ArchiveManifest,
        sourceTreeStillMatches: Boolean,
        beforeDestructiveRelease: suspend () -> Boolean,
    ): GameArchiveLocalReleaseResult = withContext(Dispatchers.IO) {
        val intentFile = intentPath(descriptor.taskId)
        val required = requiredPath(descriptor.taskId)
        // With no intent, a lone marker means release was required but its record is missing,
        // which gives Failed. With neither file present, nothing was requested.
        if (!Files.exists(intentFile, LinkOption.NOFOLLOW_LINKS)) {
            return@withContext when {
                Files.exists(required, LinkOption.NOFOLLOW_LINKS) ->
                    GameArchiveLocalReleaseResult.Failed("上传已要求释放本机，但授权记录缺失；已停止释放")
                else -> GameArchiveLocalReleaseResult.NotRequested
            }
        }
        // The size caps of 16384 and 512 bytes bound what gets read. The marker is optional here,
        // but when present it must equal `requiredBytes` rebuilt from these exact intent bytes,
        // which ties the two records together. A failed `require` or a decode error both end as
        // Failed.
        val intent = try {
            require(
                Files.isRegularFile(intentFile, LinkOption.NOFOLLOW_LINKS) &&
                    Files.size(intentFile) <= 16_384L
            )
            val bytes = Files.readAllBytes(intentFile)
            if (Files.exists(required, LinkOption.NOFOLLOW_LINKS)) {
                require(
                    Files.isRegularFile(required, LinkOption.NOFOLLOW_LINKS) &&
                        Files.size(required) <= 512L &&
                        Files.readAllBytes(required)
                            .contentEquals(requiredBytes(descriptor.taskId, bytes))
                )
            }
            MoveIntent.decode(bytes)
        } catch (error: Exception) {
            return@withContext GameArchiveLocalReleaseResult.Failed("本机释放授权记录损坏")
        }
        // The intent must name the same task, game and target as the descriptor, and the manifest
        // must belong to the same game and backup. Only UPLOAD operations may release.
        if (
            intent.taskId != descriptor.taskId.value ||
            intent.gameId != descriptor.gameId.value ||
            intent.targetId != descriptor.targetId ||
            manifest.gameId != descriptor.gameId ||
            manifest.backupId != descriptor.backupId ||
            descriptor.kind != GameArchiveOperationKind.UPLOAD
        ) {
            return@withContext GameArchiveLocalReleaseResult.Failed("释放授权与已发布归档不一致")
        }
        val journal = journalPath(descriptor.taskId)
        // A journal means a release already began for this task. Its outcome is reported and
        // nothing further is deleted.
        if (Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) {
            return@withContext readPriorResult(journal, manifest.manifestSha256.value)
        }
        // This is checked before the lease is taken, so a changed source tree leaves the cloud
        // copy published and the local files untouched.
        if (!sourceTreeStillMatches) {
            return@withContext GameArchiveLocalReleaseResult.Pending("原游戏文件已变化，云端已保存但本机未释放")
        }
        val root = try {
            Paths.get(intent.root).toAbsolutePath().normalize()
        } catch (error: Exception) {
            return@withContext GameArchiveLocalReleaseResult.Failed("授权安装路径无效")
        }
        // Once the lease is obtained, the `finally` block below closes it on every return path,
        // including early returns from inside the loop.
        val lease = beginIdleLease()
            ?: return@withContext GameArchiveLocalReleaseResult.Pending("游戏仍在运行，本机未释放")
        try {
            // The inspection is repeated under the lease. Root path, root identity and save proof
            // must all still equal the values recorded in the intent at authorization time.
            val inspection = inspect(descriptor.gameId, descriptor.targetId)
            if (
                inspection !is GameArchiveMoveInspection.Eligible ||
                inspection.root != root ||
                inspection.rootIdentity != intent.rootIdentity ||
                inspection.saveProof != intent.saveProof
            ) {
                return@withContext GameArchiveLocalReleaseResult.Pending("安装目录或存档保护状态已变化")
            }
            // Null means the tree contains files or directories outside the manifest, is missing
            // some, or holds unsafe entries.
            val releaseFiles = checkedReleaseFiles(root, manifest)
                ?: return@withContext GameArchiveLocalReleaseResult.Pending("原目录存在未知或不安全的文件")
            // Protected paths stay on disk but count toward `retainedCount`. For example, 10
            // archived files with 2 protected give 8 deletable files and a `retainedCount` of 2.
            // If all 10 were protected, the result is Pending.
            val deletable = releaseFiles.filterNot { (relative, _) -> isProtectedRelativePath(relative) }
            val retainedCount = releaseFiles.size - deletable.size
            if (deletable.isEmpty()) {
                return@withContext GameArchiveLocalReleaseResult.Pending("原目录仅含需要保留的配置或存档")
            }
            // This callback is the last gate before anything is persisted. Returning false leaves
            // no journal, so a later call can still perform the release.
            if (!beforeDestructiveRelease()) {
                return@withContext GameArchiveLocalReleaseResult.Pending(
                    "会员权益未确认，云端已保存但本机原游戏保持不变"
                )
            }
            // The BEGIN line records the manifest hash. On a later call, `readPriorResult` rejects
            // a journal that was started for a different manifest.
            if (!createPrivateRecord(journal, "BEGIN ${manifest.manifestSha256.value}\n".toByteArray())) {
                return@withContext GameArchiveLocalReleaseResult.Failed("无法持久记录释放进度")
            }
            var deleted = 0L
            try {
                // Each file goes through identity check, hash compare, PRE record, identity
                // recheck, delete and DONE record. Any early return yields Partial with the bytes
                // deleted so far and leaves the journal without COMPLETE.
                deletable.forEach { (relative, archiveFile) ->
                    val path = root.resolve(relative).normalize()
                    // The identity check requires a regular file under the root with the archived
                    // size, a non-null file key and exactly one hard link.
                    val before = checkedFileIdentity(path, root, archiveFile.sizeBytes)
                        ?: return@withContext GameArchiveLocalReleaseResult.Partial(
                            deleted,
                            "文件身份已变化，已停止释放"
                        )
                    val actualHash = fileDigest(path, root, before)
                    if (actualHash != archiveFile.sha256) {
                        return@withContext GameArchiveLocalReleaseResult.Partial(
                            deleted,
                            "文件内容与云端归档不符，已停止释放"
                        )
                    }
                    // The PRE entry is persisted before deletion so an interrupted run is detectable.
                    appendJournal(
                        journal,
                        "PRE ${encodeName(relative)} ${archiveFile.sizeBytes}\n"
                    )
                    // Writing the PRE line takes time between hashing and deleting, so the
                    // identity is compared again right before the delete.
                    val current = checkedFileIdentity(path, root, archiveFile.sizeBytes)
                    if (current != before) return@withContext GameArchiveLocalReleaseResult.Partial(
                        deleted,
                        "删除前文件身份变化，已停止释放"
                    )
                    Files.delete(path)
                    // `addExact` throws `ArithmeticException` on overflow, which the catch below
                    // reports as Partial.
                    deleted = Math.addExact(deleted, archiveFile.sizeBytes)
                    appendJournal(
                        journal,
                        "DONE ${encodeName(relative)} ${archiveFile.sizeBytes}\n"
                    )
                }
                // The totals are recorded for `readPriorResult`. For example, deleting files of
                // 100, 200 and 300 bytes with 2 retained writes `COMPLETE 600 2`.
                appendJournal(journal, "COMPLETE $deleted $retainedCount\n")
                GameArchiveLocalReleaseResult.Completed(deleted, retainedCount)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures raised inside the loop, such as an I/O error, a failed identity
                // `require` in `fileDigest`, or overflow, stop deletion and report the bytes
                // already removed.
                GameArchiveLocalReleaseResult.Partial(deleted, "本机释放中断；云端已发布，剩余原件未删除")
            }
        } finally {
            lease.close()
        }
    }

    private fun checkedReleaseFiles(
        root: Path,
        manifest: ArchiveManifest,
    ): List<Pair<String, ArchiveFile>>? {
        // `entered` holds the manifest's game files minus the runtime recipe. Any entry from
        // another logical root, or any duplicated relative path, rejects the whole release.
        val entered = manifest.files.filter {
            it.logicalRoot == ArchiveLogicalRoot.GAME_FILES &&
                it.relativePath.value != GameArchiveRuntimeRecipe.path.value
        }
        if (manifest.files.any { it.logicalRoot != ArchiveLogicalRoot.GAME_FILES }) return null
        if (entered.map { it.relativePath.value }.toSet().size != entered.size) return null
        val expectedFiles = entered.map { it.relativePath.value }.toSet()
        val expectedDirectories = manifest.directories
            .filter { it.logicalRoot == ArchiveLogicalRoot.GAME_FILES }
            .map { it.relativePath.value }
            .toSet()
        val actualFiles = linkedSetOf<String>()
        val actualDirectories = linkedSetOf<String>()
        try {
            ArchivePathSafety.requireNoSymlinkComponents(root)
            // The walk records every directory (except the root) and every file as `/`-joined
            // relative paths. A symlink or special entry throws, and every exception from the
            // safety check or the walk becomes null.
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(
                    dir: Path,
                    attrs: BasicFileAttributes,
                ): FileVisitResult {
                    if (attrs.isSymbolicLink || !attrs.isDirectory) {
                        throw IllegalStateException("Unsafe directory")
                    }
                    if (dir != root) {
                        actualDirectories += root.relativize(dir).joinToString("/")
                    }
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(
                    file: Path,
                    attrs: BasicFileAttributes,
                ): FileVisitResult {
                    if (attrs.isSymbolicLink || !attrs.isRegularFile) {
                        throw IllegalStateException("Unsafe file")
                    }
                    actualFiles += root.relativize(file).joinToString("/")
                    return FileVisitResult.CONTINUE
                }
            })
        } catch (error: Exception) {
            return null
        }
        // The runtime recipe and its private directory are the only entries allowed beyond the manifest.
        val allowedExtra = GameArchiveRuntimeRecipe.path.value
        // After removing the recipe path, the files on disk must equal the manifest exactly. For
        // example, disk {a, b, recipe} against manifest {a, b} passes, while disk {a, c} fails
        // because c is extra and b is missing.
        if (actualFiles - allowedExtra != expectedFiles) return null
        // Only the `.__winns_archive__` directory is exempt; every other directory must match the
        // manifest's game-file directories exactly.
        val allowedDirectories = actualDirectories - ".__winns_archive__"
        if (allowedDirectories != expectedDirectories) return null
        // Pairs are returned in manifest order, and that order drives deletion.
        return entered.map { it.relativePath.value to it }
    }

    private fun checkedFileIdentity(
        path: Path,
        root: Path,
        sizeBytes: Long,
    ): SourceFileIdentity? {
        // The resolved path must stay under the root. A relative entry that normalizes outside it,
        // such as `../x`, yields null.
        if (!path.startsWith(root)) return null
        return try {
            ArchivePathSafety.requireNoSymlinkComponents(path, root)
            SourceFileIdentity.read(path).takeIf {
                it.regularFile &&
                    it.sizeBytes == sizeBytes &&
                    it.fileKey != null &&
                    it.hardLinkCount == 1L
            }
        } catch (error: Exception) {
            null
        }
    }

    /**
     * The file is hashed through a non-following channel in 256 KiB chunks. Afterwards the
     * identity is reread and must equal `expected`, so a file replaced during hashing fails the
     * `require` instead of producing a misleading digest. Bytes are rendered as lowercase
     * two-digit hex before parsing.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun fileDigest(
        path: Path,
        root: Path,
        expected: SourceFileIdentity,
    ): Sha256Digest {
        val digest = MessageDigest.getInstance("SHA-256")
        FileChannel.open(
            path,
            StandardOpenOption.READ,
            LinkOption.NOFOLLOW_LINKS,
        ).use { channel ->
            val buffer = ByteBuffer.allocateDirect(256 * 1024)
            while (channel.read(buffer) >= 0) {
                buffer.flip()
                digest.update(buffer)
                buffer.clear()
            }
        }
        // The file must still be the same one that was hashed.
        require(checkedFileIdentity(path, root, expected.sizeBytes) == expected)
        return Sha256Digest.parse(digest.digest().joinToString("") { "%02x".format(it) })
    }

    /**
     * The journal is capped at 16 MiB and must start with BEGIN for this manifest's hash. A last
     * line of the form COMPLETE with two numbers gives Completed. Otherwise the trailing size of
     * each DONE line is summed. For example, DONE a 100, DONE b 50 and PRE c 20 give Partial(150).
     * A journal holding only BEGIN gives Pending, and any parse error gives Failed.
     */
    private fun readPriorResult(
        journal: Path,
        manifestHash: String,
    ): GameArchiveLocalReleaseResult = try {
        require(
            Files.isRegularFile(journal, LinkOption.NOFOLLOW_LINKS) &&
                Files.size(journal) <= 16L * 1024L * 1024L
        )
        val lines = Files.readAllBytes(journal).toString(Charsets.UTF_8).lines()
            .filter { it.isNotEmpty() }
        require(lines.firstOrNull() == "BEGIN $manifestHash")
        val complete = lines.lastOrNull()?.split(' ')
        if (complete?.size == 3 && complete[0] == "COMPLETE") {
            GameArchiveLocalReleaseResult.Completed(complete[1].toLong(), complete[2].toInt())
        } else {
            val deleted = lines.filter { it.startsWith("DONE ") }
                .sumOf { it.substringAfterLast(' ').toLong() }
            if (deleted > 0L || lines.any { it.startsWith("PRE ") }) {
                GameArchiveLocalReleaseResult.Partial(deleted, "上次释放中断，已停止继续删除")
            } else {
                GameArchiveLocalReleaseResult.Pending("上次释放未完成，已停止继续删除")
            }
        }
    } catch (error: Exception) {
        GameArchiveLocalReleaseResult.Failed("释放日志损坏，已停止继续删除")
    }

    /**
     * The write is idempotent: an existing regular file with identical bytes returns true, and one
     * with different bytes returns false. Otherwise `CREATE_NEW` refuses to overwrite, the write
     * loop requires progress on every call, and `force` makes the content durable before the
     * directory itself is synced.
     */
    private fun createPrivateRecord(path: Path, bytes: ByteArray): Boolean {
        Files.createDirectories(records)
        ArchivePathSafety.requireNoSymlinkComponents(records)
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
                Files.readAllBytes(path).contentEquals(bytes)
        }
        FileChannel.open(
            path,
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS,
        ).use { channel ->
            val buffer = ByteBuffer.wrap(bytes)
            while (buffer.hasRemaining()) check(channel.write(buffer) > 0)
            channel.force(true)
        }
        // Sync the directory so the new entry survives a crash.
        FileChannel.open(records, StandardOpenOption.READ).use { it.force(true) }
        return true
    }

    /**
     * The journal is opened without CREATE, so it must already exist from its BEGIN record, and
     * `Files` throws if it does not. Forcing after every line makes each PRE durable before the
     * matching delete happens.
     */
    @Throws(IOException::class)
    private fun appendJournal(path: Path, line: String) {
        FileChannel.open(
            path,
            StandardOpenOption.WRITE,
            StandardOpenOption.APPEND,
            LinkOption.NOFOLLOW_LINKS,
        ).use { channel ->
            val buffer = ByteBuffer.wrap(line.toByteArray())
            while (buffer.hasRemaining()) check(channel.write(buffer) > 0)
            channel.force(true)
        }
    }

    // Marker that binds the task to the digest of its encoded intent.
    private fun requiredBytes(
        taskId: TransferTaskId,
        intent: ByteArray,
    ): ByteArray = (
        "WINNS_MOVE_REQUIRED_1\n" +
            taskId.value + "\n" +
            Sha256Digest.ofBytes(intent).value + "\n"
        ).toByteArray()

    /**
     * The three record paths share one `hashName` stem per task and differ only by extension.
     */
    private fun requiredPath(taskId: TransferTaskId): Path =
        records.resolve("${hashName(taskId.value)}.mode")

    private fun intentPath(taskId: TransferTaskId): Path =
        records.resolve("${hashName(taskId.value)}.intent")

    private fun journalPath(taskId: TransferTaskId): Path =
        records.resolve("${hashName(taskId.value)}.journal")

    companion object {
        // Wires Caltania-specific collaborators into the generic checks, using the application
        // context so the instance does not hold the caller's context.
        fun forApplication(
            privateRoot: Path,
            context: Context,
            catalog: CatalogRepository,
            runtime: RuntimeEngine,
        ): GameArchiveLocalRelease {
            val appContext = context.applicationContext
            val targets = CaltaniaArchiveTargetResolver(appContext)
            val saveLocationResolver = CaltaniaSaveLocationResolver(appContext)
            val identityPort = CaltaniaShortcutCanonicalGameIdentityPort(appContext)
            val planPolicy = AppPrivateSavePlanPolicy(appContext)
            val saveProfiles = OssSaveProfileInspector(
                catalog,
                runtime,
                saveLocationResolver,
                identityPort,
                planPolicy::supports,
            )
            return GameArchiveLocalRelease(
                privateRoot = privateRoot,
                resolveRoot = { targetId, gameId ->
                    (targets.resolveArchiveSource(targetId) as? CaltaniaArchiveTargetResult.Ready)
                        ?.target
                        ?.takeIf { it.matchesStableGameId(gameId) }
                        ?.gameRoot
                },
                isExclusiveRoot = { targetId, root ->
                    val snapshot = runtime.snapshot()
                    snapshot.ready && snapshot.targets
                        .filter { it.kind == RuntimeTargetKind.GAME }
                        .all { other ->
                            other.id == targetId ||
                                (targets.resolveArchiveSource(other.id) as? CaltaniaArchiveTargetResult.Ready)
                                    ?.target
                                    ?.gameRoot
                                    ?.let { archiveInstallationRootsAreDisjoint(root, it) } == true
                        }
                },
                verifySaveProtection = { gameId, targetId, root ->
                    val profile = saveProfiles.readProfiles()
                        .let { it as? LocalOssSaveProfilesRead.Loaded }
                        ?.profiles
                        ?.filter { it.runtimeGameId == gameId && it.target.id == targetId }
                        ?.singleOrNull()
                    if (
                        profile == null ||
                        profile.plans.any { plan ->
                            val live = runCatching { Paths.get(plan.targetPath).normalize() }
                                .getOrNull()
                            // A plan whose path is unparsable, relative, inside the root or
                            // containing the root would be affected by deleting the root, so it
                            // denies the proof.
                            live == null || !live.isAbsolute ||
                                live.startsWith(root) || root.startsWith(live)
                        }
                    ) {
                        // The proof hashes every plan sorted by `ruleId`, with rule, revision,
                        // path and kind on each line. Any change to a plan therefore changes the
                        // proof that release compares against the intent.
                        null
                    } else hashName(
                        profile.plans.sortedBy { it.ruleId }.joinToString("\n") {
                            "${it.ruleId}|${it.metadataRevision}|${it.targetPath}|${it.kind}"
                        }
                    )
                },
                beginIdleLease = CaltaniaSaveRuntimeGate::tryBeginSaveOperation,
            )
        }
    }
}

internal fun rootIdentity(root: Path): String? =
    try {
        ArchivePathSafety.requireNoSymlinkComponents(root)
        ArchivePathSafety.requireExistingDirectory(root).fileKey()?.toString()
    } catch (e: Exception) {
        null
    }

private fun isProtectedRelativePath(relative: String): Boolean {
    val parts = relative.lowercase(Locale.ROOT).split('/', '\\')
    val protectedDirs = setOf("save", "saves", "saved games", "savedgames", "config", "configs", "settings", "profile", "profiles", "userdata", "user data")
    return parts.any(protectedDirs::contains) || parts.last().let { name ->
        listOf(".sav", ".save", ".ini", ".cfg", ".conf", ".config", ".json", ".xml", ".db", ".sqlite", ".sqlite3", ".reg", ".prefs", ".profile").any(name::endsWith)
    }
}

private fun hashName(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

private fun encodeName(value: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

fun archiveInstallationRootsAreDisjoint(first: Path, second: Path): Boolean {
    val firstPath = first.toAbsolutePath().normalize()
    val secondPath = second.toAbsolutePath().normalize()
    return !(firstPath.startsWith(secondPath) || secondPath.startsWith(firstPath))
}
