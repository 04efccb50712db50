/*
 * Turns a shortcut target id into a checked game directory inside a container, then builds
 * save-root ids and restore authorizations from it. Every entry point goes through resolve. It
 * parses the id, finds the container and exactly one matching Desktop shortcut, and maps the
 * shortcut's DOS path onto a drive root. It then derives the game root and checks it against a set
 * of broad shared roots. The requireExecutable flag decides whether the executable must already
 * exist; restore paths pass false because the files may be absent. Failures come back as Rejected
 * values rather than thrown exceptions.
 */
package com.caltania.winns.backup.archive

import android.content.Context
import android.os.Environment
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import dev.obnofen.core.domain.catalog.VerifiedGameInstallationRoot
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale

class CaltaniaArchiveTargetResolver(context: Context) {
    private val appContext = context.applicationContext

    internal fun resolveArchiveSource(targetId: String): CaltaniaArchiveTargetResult = resolve(targetId, requireExecutable = true)

    /**
     * Returns null on any rejection. Otherwise the id is the container id plus a SHA-256 of the
     * identity's string form and the game root joined by a NUL, so the id changes if either part
     * changes.
     */
    fun resolveSaveInstallationRoot(targetId: String): VerifiedGameInstallationRoot? =
        when (val resolved = resolve(targetId, requireExecutable = true)) {
            is CaltaniaArchiveTargetResult.Rejected -> null
            is CaltaniaArchiveTargetResult.Ready -> {
                val target = resolved.target
                VerifiedGameInstallationRoot(
                    target.gameRoot.toString(),
                    "caltania-shortcut:${target.identity.containerId}:" +
                        sha256("${target.identity}\u0000${target.gameRoot}"),
                )
            }
        }

    internal fun resolveArchiveDestinationSource(targetId: String): CaltaniaArchiveTargetResult =
        resolve(targetId, requireExecutable = false)

    internal fun broadRootsForAuthorization(): Set<Path> = broadRoots()

    /**
     * Resolves without requiring the executable and checks that the request's game id matches the
     * target. It also requires the game root's parent to be an existing directory with no
     * symlinks, since a restore writes the game root inside it.
     */
    internal fun authorizeRestore(request: CaltaniaArchiveRestoreAuthorizationRequest): CaltaniaArchiveDestinationResult {
        val target = when (val resolved = resolve(request.targetId, requireExecutable = false)) {
            is CaltaniaArchiveTargetResult.Rejected -> return CaltaniaArchiveDestinationResult.Rejected(resolved.failure)
            is CaltaniaArchiveTargetResult.Ready -> resolved.target
        }
        if (!target.matchesStableGameId(request.gameId)) {
            return CaltaniaArchiveDestinationResult.Rejected(CaltaniaArchiveTargetFailure.INVALID_TARGET_ID)
        }
        val parent = target.gameRoot.parent
            ?: return CaltaniaArchiveDestinationResult.Rejected(CaltaniaArchiveTargetFailure.UNSAFE_GAME_ROOT)
        try {
            ArchivePathSafety.requireExistingDirectory(parent)
            ArchivePathSafety.requireNoSymlinkComponents(parent)
        } catch (e: Exception) {
            return CaltaniaArchiveDestinationResult.Rejected(CaltaniaArchiveTargetFailure.DESTINATION_PARENT_MISSING)
        }
        return CaltaniaArchiveDestinationResult.Authorized(
            CaltaniaArchiveDestinationAuthorization(
                request.restoreTaskId,
                request.backupId,
                request.gameId,
                request.targetId,
                target.gameRoot,
                target.driveRoot,
                target.container.rootDir.toPath().toAbsolutePath().normalize(),
                target.driveC,
                broadRoots(),
            ),
        )
    }

    private fun resolve(targetId: String, requireExecutable: Boolean): CaltaniaArchiveTargetResult {
        val identity = CaltaniaShortcutTargetId.parse(targetId)
            ?: return CaltaniaArchiveTargetResult.Rejected(CaltaniaArchiveTargetFailure.INVALID_TARGET_ID)
        return try {
            val manager = ContainerManager(appContext)
            val container = manager.getContainerById(identity.containerId)
                ?: return CaltaniaArchiveTargetResult.Rejected(CaltaniaArchiveTargetFailure.TARGET_NOT_FOUND)
            val containerRoot = container.rootDir.toPath().toAbsolutePath().normalize()
            ArchivePathSafety.requireExistingDirectory(containerRoot)
            ArchivePathSafety.requireNoSymlinkComponents(containerRoot)
            // Shortcuts are loaded and narrowed to this container and this exact file name;
            // directories with that name are skipped.
            val matches = manager.loadShortcuts(null).filter {
                it.container.id == identity.containerId &&
                    it.file.name == identity.desktopFileName &&
                    !it.file.isDirectory
            }
            // Zero matches and duplicate matches are both treated as not found, so an ambiguous id
            // never picks one of them.
            if (matches.size != 1) {
                return CaltaniaArchiveTargetResult.Rejected(CaltaniaArchiveTargetFailure.TARGET_NOT_FOUND)
            }
            val shortcut = matches.single()
            val shortcutPath = shortcut.file.toPath().toAbsolutePath().normalize()
            val desktop = container.userDir.toPath().resolve("Desktop").toAbsolutePath().normalize()
            // The shortcut must sit directly in the container user's Desktop directory; a file
            // nested below it or placed elsewhere is refused.
            if (shortcutPath.parent != desktop) {
                return CaltaniaArchiveTargetResult.Rejected(CaltaniaArchiveTargetFailure.UNSAFE_SHORTCUT)
            }
            ArchivePathSafety.requireExistingRegularFile(shortcutPath)
            ArchivePathSafety.requireNoSymlinkComponents(shortcutPath, containerRoot)
            val dosPath = ExecutableDosPath.parse(shortcut.path.orEmpty())
                ?: return CaltaniaArchiveTargetResult.Rejected(CaltaniaArchiveTargetFailure.UNSUPPORTED_ENTRY_POINT)
            val drive = resolveDrive(container, dosPath.driveLetter)
                ?: return CaltaniaArchiveTargetResult.Rejected(CaltaniaArchiveTargetFailure.UNSUPPORTED_ENTRY_POINT)
            // Each DOS segment is resolved onto the drive root. Normalizing then collapses any
            // "..", so the startsWith check below catches a path that climbs out of the drive.
            val executable = dosPath.segments.fold(drive.root) { path, segment -> path.resolve(segment) }
                .toAbsolutePath().normalize()
            if (!executable.startsWith(drive.root) || executable.parent == null) {
                return CaltaniaArchiveTargetResult.Rejected(CaltaniaArchiveTargetFailure.UNSAFE_GAME_ROOT)
            }
            val declaredRoot = shortcut.getExtra("winnsArchiveRoot").takeUnless { it.isBlank() }
            val gameRoot = if (declaredRoot == null) {
                // Climb out of common binary subdirectories to reach the game's root directory.
                var candidate = executable.parent
                // Example: for drive_c/Game/bin/x64/game.exe the loop starts at x64, climbs to
                // bin, then stops at Game. The match ignores case, and the null file name at a
                // filesystem root ends the loop.
                while (candidate.fileName?.toString()?.lowercase(Locale.ROOT) in
                    setOf("bin", "binaries", "win32", "win64", "x86", "x64")
                ) candidate = requireNotNull(candidate.parent)
                candidate
            } else {
                // A declared root must strictly contain the executable and lie inside the drive
                // root. Otherwise require throws, and the target is rejected as an unsafe game
                // root.
                Paths.get(declaredRoot).toAbsolutePath().normalize().also {
                    require(executable.startsWith(it) && executable != it)
                    require(it.startsWith(drive.root))
                }
            }
            // Rejects game roots that are too wide, judged against the drive root, the container
            // root, whether this is drive C, and the broad shared roots.
            if (!ArchivePathSafety.isNarrowGameRoot(
                    gameRoot,
                    drive.root,
                    containerRoot,
                    drive.isDriveC,
                    broadRoots(),
                )
            ) {
                return CaltaniaArchiveTargetResult.Rejected(CaltaniaArchiveTargetFailure.UNSAFE_GAME_ROOT)
            }
            // When the executable need not exist yet, the symlink check runs on its nearest
            // existing ancestor instead, checked up to the drive root.
            val platformExecutablePathTyped = if (requireExecutable) executable else nearestExistingAncestor(executable)
            ArchivePathSafety.requireNoSymlinkComponents(
                platformExecutablePathTyped,
                drive.root,
            )
            if (requireExecutable) ArchivePathSafety.requireExistingRegularFile(executable)
            CaltaniaArchiveTargetResult.Ready(
                CaltaniaArchiveTarget(
                    identity,
                    container,
                    shortcut,
                    executable,
                    gameRoot,
                    drive.root,
                    dosPath.driveLetter,
                    drive.isDriveC,
                ),
            )
        } catch (e: IllegalArgumentException) {
            // IllegalArgumentException, which the require and requireNotNull checks above throw,
            // is read as an unsafe game root.
            CaltaniaArchiveTargetResult.Rejected(CaltaniaArchiveTargetFailure.UNSAFE_GAME_ROOT)
        } catch (e: Exception) {
            // Any other exception, such as a filesystem error, is reported as local I/O.
            CaltaniaArchiveTargetResult.Rejected(CaltaniaArchiveTargetFailure.LOCAL_IO)
        }
    }

    private data class ResolvedDrive(val root: Path, val isDriveC: Boolean)

    private fun resolveDrive(container: Container, letter: Char): ResolvedDrive? {
        /**
         * Drive Z is never accepted as a target drive.
         */
        if (letter == 'Z') return null
        if (letter == 'C') {
            // Drive C maps to drive_c inside the .wine folder under the container root, not to a
            // configured drive entry.
            val root = container.rootDir.toPath().resolve(".wine/drive_c").toAbsolutePath().normalize()
            ArchivePathSafety.requireExistingDirectory(root)
            ArchivePathSafety.requireNoSymlinkComponents(root)
            return ResolvedDrive(root, true)
        }
        /**
         * Other letters are matched without regard to case against single-character drive letters;
         * zero matches or several matches both give null.
         */
        val matches = container.drivesIterator().filter {
            it.letter.length == 1 && it.letter[0].uppercaseChar() == letter
        }
        if (matches.size != 1) return null
        val root = Paths.get(matches.single().path).toAbsolutePath().normalize()
        ArchivePathSafety.requireExistingDirectory(root)
        ArchivePathSafety.requireNoSymlinkComponents(root)
        return ResolvedDrive(root, false)
    }

    /**
     * Shared storage roots that a game root must not widen into: a fixed app storage path,
     * external storage, and its public Downloads and Documents folders. Any lookup that throws is
     * skipped.
     */
    private fun broadRoots(): Set<Path> = buildSet {
        add(Paths.get("/data/data/com.aijiku.winns/storage").toAbsolutePath().normalize())
        runCatching { add(Environment.getExternalStorageDirectory().toPath().toAbsolutePath().normalize()) }
        listOf(Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DOCUMENTS).forEach {
            runCatching { add(Environment.getExternalStoragePublicDirectory(it).toPath().toAbsolutePath().normalize()) }
        }
    }
}
