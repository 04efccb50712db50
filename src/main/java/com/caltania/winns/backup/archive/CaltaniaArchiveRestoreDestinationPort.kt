/*
 * Computes where a game archive may be restored inside a Caltania container, in three steps.
 * listOptions offers the usable drives, bind turns an explicit drive or a shortcut target into a
 * binding that carries SHA-256 bookmarks of the container root, drive root and destination parent,
 * and authorize re-resolves those paths and recomputes the bookmarks before it issues an
 * authorization. Every step rechecks that the directories exist and that their path components are
 * not symlinks. Failures become result variants, not thrown exceptions. The top-level functions
 * build the bookmark digests from a directory's path plus either its file key or its lstat device
 * and inode numbers.
 */
package com.caltania.winns.backup.archive

import android.content.Context
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import com.caltania.winns.backup.archive.ArchivePathSafety.isNarrowGameRoot
import com.caltania.winns.backup.archive.ArchivePathSafety.requireExistingDirectory
import com.caltania.winns.backup.archive.ArchivePathSafety.requireNoSymlinkComponents
import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.model.GameId
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.text.Normalizer
import java.util.Locale
import android.system.Os
import android.system.OsConstants
import dev.obnofen.core.backup.Sha256Digest
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.file.attribute.BasicFileAttributes

internal class CaltaniaArchiveRestoreDestinationPort(
    context: Context,
    private val shortcutTargets: CaltaniaArchiveTargetResolver,
    private val bookmarks: RestoreDirectoryBookmarkProvider =
        AndroidRestoreDirectoryBookmarkProvider,
) : GameArchiveRestoreDestinationPort {
    /**
     * Built only by configuredDrives, so the letter is uppercase, lies in D..Y and is unique
     * within its container, and the path is never blank.
     */
    private data class ConfiguredDrive(
        val letter: Char,
        val path: String,
    )

    private val appContext = context.applicationContext

    override fun listOptions(
        gameId: GameId,
        displayName: String,
    ): GameArchiveRestoreDestinationOptionsResult {
        return try {
            // Fails early when no valid destination name can be derived for the game.
            suggestedDestination(gameId, displayName)
            // A drive whose root is missing or has a symlink component is silently dropped by
            // runCatching. Drive C never appears here because configuredDrives only yields D..Y.
            // Options are sorted by container name ignoring case, then by letter, so "beta"/E,
            // "Alpha"/F and "Alpha"/D become Alpha D, Alpha F, beta E.
            val options = ContainerManager(appContext).containers.flatMap { container ->
                configuredDrives(container).mapNotNull { drive ->
                    runCatching {
                        val containerRoot = containerRoot(container)
                        val driveRoot = driveRoot(container, drive.letter)
                        requireNoSymlinkComponents(containerRoot)
                        requireNoSymlinkComponents(driveRoot)
                        GameArchiveRestoreDestinationOption(
                            selectionId = RestoreDestinationSelectionId(container.id, drive.letter).toString(),
                            containerName = normalizedContainerName(container.name),
                            driveLetter = drive.letter,
                            usableBytes = androidUsableSpaceBytes(driveRoot),
                        )
                    }.getOrNull()
                }
            }.distinctBy { option -> option.selectionId }
                .sortedWith(
                    compareBy<GameArchiveRestoreDestinationOption> { option ->
                        option.containerName.lowercase(Locale.ROOT)
                    }.thenBy { option -> option.driveLetter },
                )
            GameArchiveRestoreDestinationOptionsResult.Loaded(options)
        } catch (_: Exception) {
            // Any failure, including an underivable destination name or an unreadable container
            // list, makes the whole list Unavailable rather than partial.
            GameArchiveRestoreDestinationOptionsResult.Unavailable
        }
    }

    override fun bind(
        gameId: GameId,
        displayName: String,
        explicitSelectionId: String?,
        compatibleShortcutTargetId: String?,
    ): GameArchiveRestoreDestinationBindingResult {
        // When both ids are given, the explicit selection wins and the shortcut id is ignored.
        if (explicitSelectionId == null && compatibleShortcutTargetId == null) {
            return GameArchiveRestoreDestinationBindingResult.SelectionRequired
        }
        return try {
            GameArchiveRestoreDestinationBindingResult.Bound(
                if (explicitSelectionId != null) {
                    // The elvis return exits bind directly, so a malformed selection string is
                    // Rejected without touching the filesystem.
                    val selection = RestoreDestinationSelectionId.parse(explicitSelectionId)
                        ?: return GameArchiveRestoreDestinationBindingResult.Rejected
                    bindExplicit(gameId, displayName, selection)
                } else {
                    bindCompatibleShortcut(gameId, requireNotNull(compatibleShortcutTargetId))
                },
            )
        } catch (_: Exception) {
            // The require and check failures in bindExplicit and bindCompatibleShortcut all land
            // here as Rejected.
            GameArchiveRestoreDestinationBindingResult.Rejected
        }
    }

    override fun authorize(
        restoreTaskId: TransferTaskId,
        backupId: BackupId,
        gameId: GameId,
        targetId: String,
        binding: GameArchiveRestoreDestinationBinding,
    ): CaltaniaArchiveDestinationResult {
        // A binding presented under a different plan target id is refused before any container or
        // filesystem lookup.
        if (binding.planTargetId(gameId) != targetId) {
            return CaltaniaArchiveDestinationResult.Rejected(
                CaltaniaArchiveTargetFailure.INVALID_TARGET_ID,
            )
        }
        return try {
            val container = ContainerManager(appContext).getContainerById(binding.containerId)
                ?: return CaltaniaArchiveDestinationResult.Rejected(
                    CaltaniaArchiveTargetFailure.TARGET_NOT_FOUND,
                )
            val containerRoot = containerRoot(container)
            val driveRoot = driveRoot(container, binding.driveLetter)
            // resolvePortable throws IllegalArgumentException when the path escapes or equals the
            // drive root, which the first catch below maps to UNSAFE_GAME_ROOT.
            val gameRoot = resolvePortable(driveRoot, binding.relativeDestination.value)
            val parent = gameRoot.parent
                ?: return CaltaniaArchiveDestinationResult.Rejected(
                    CaltaniaArchiveTargetFailure.UNSAFE_GAME_ROOT,
                )
            requireNoSymlinkComponents(containerRoot)
            requireNoSymlinkComponents(driveRoot)
            requireExistingDirectory(parent)
            requireNoSymlinkComponents(parent, driveRoot)
            // The bookmarks are recomputed with the binding's own scheme, so bindings made under
            // either scheme still verify. A directory that was replaced, renamed or moved since
            // binding yields a different digest.
            val identityUnchanged =
                bookmarks.bookmark(containerRoot, binding.bookmarkScheme) ==
                    binding.containerRootBookmark.value &&
                    bookmarks.bookmark(driveRoot, binding.bookmarkScheme) ==
                    binding.driveRootBookmark.value &&
                    bookmarks.bookmark(parent, binding.bookmarkScheme) ==
                    binding.destinationParentBookmark.value
            if (!identityUnchanged) {
                return CaltaniaArchiveDestinationResult.Rejected(
                    CaltaniaArchiveTargetFailure.DESTINATION_IDENTITY_CHANGED,
                )
            }
            val caltaniaRoot = container.rootDir.toPath().toAbsolutePath().normalize()
            val containerIsOnDriveC = binding.driveLetter == 'C'
            val broadRoots = shortcutTargets.broadRootsForAuthorization()
            if (!isNarrowGameRoot(
                    candidate = gameRoot,
                    driveRoot = driveRoot,
                    containerRoot = caltaniaRoot,
                    driveC = containerIsOnDriveC,
                    broadRoots = broadRoots,
                )
            ) {
                return CaltaniaArchiveDestinationResult.Rejected(
                    CaltaniaArchiveTargetFailure.UNSAFE_GAME_ROOT,
                )
            }
            // The game root may not exist yet and is then created later. With NOFOLLOW_LINKS a
            // symlink at that path counts as existing, so it must pass the directory and symlink
            // checks too.
            if (Files.exists(gameRoot, LinkOption.NOFOLLOW_LINKS)) {
                requireExistingDirectory(gameRoot)
                requireNoSymlinkComponents(gameRoot, driveRoot)
            }
            CaltaniaArchiveDestinationResult.Authorized(
                CaltaniaArchiveDestinationAuthorization(
                    restoreTaskId = restoreTaskId,
                    backupId = backupId,
                    gameId = gameId,
                    targetId = targetId,
                    destination = gameRoot,
                    driveRoot = driveRoot,
                    containerRoot = caltaniaRoot,
                    driveC = containerIsOnDriveC,
                    broadRoots = shortcutTargets.broadRootsForAuthorization(),
                    restoreDestinationBinding = binding,
                    driveRootBookmark = binding.driveRootBookmark.value,
                    destinationParentBookmark = binding.destinationParentBookmark.value,
                    directoryBookmarks = bookmarks,
                ),
            )
        } catch (_: IllegalArgumentException) {
            // This catch must stay ahead of the generic one, because IllegalArgumentException is
            // itself an Exception and would otherwise be reported as LOCAL_IO.
            CaltaniaArchiveDestinationResult.Rejected(
                CaltaniaArchiveTargetFailure.UNSAFE_GAME_ROOT,
            )
        } catch (_: Exception) {
            CaltaniaArchiveDestinationResult.Rejected(CaltaniaArchiveTargetFailure.LOCAL_IO)
        }
    }

    /**
     * Derives the destination from the game's name and id rather than taking it from the caller,
     * then checks the same path rules that authorize will later apply.
     */
    private fun bindExplicit(
        gameId: GameId,
        displayName: String,
        selection: RestoreDestinationSelectionId,
    ): GameArchiveRestoreDestinationBinding {
        val containerManager = ContainerManager(appContext)
        val container = checkNotNull(containerManager.getContainerById(selection.containerId)) {
            "Container disappeared"
        }
        // configuredDrives has already removed duplicate letters, so the count is 0 or 1. Drive C
        // can never be selected here because it is never a configured drive.
        require(configuredDrives(container).count { drive ->
            drive.letter == selection.driveLetter
        } == 1)
        val containerRoot = containerRoot(container)
        val driveRoot = driveRoot(container, selection.driveLetter)
        val gameRelative = suggestedDestination(gameId, displayName)
        val gameRoot = resolvePortable(driveRoot, gameRelative.value)
        val parent = requireNotNull(gameRoot.parent)
        requireNoSymlinkComponents(containerRoot)
        requireNoSymlinkComponents(driveRoot)
        requireExistingDirectory(parent)
        requireNoSymlinkComponents(parent, driveRoot)
        require(
            isNarrowGameRoot(
                candidate = gameRoot,
                driveRoot = driveRoot,
                containerRoot = containerRoot,
                driveC = false,
                broadRoots = shortcutTargets.broadRootsForAuthorization(),
            ),
        )
        return createBinding(container, selection.driveLetter, gameRelative, containerRoot, driveRoot, parent)
    }

    private fun bindCompatibleShortcut(
        gameId: GameId,
        targetId: String,
    ): GameArchiveRestoreDestinationBinding {
        // Any result other than Ready, such as a missing or incompatible shortcut target, becomes
        // an IllegalStateException that bind reports as Rejected.
        val target = (shortcutTargets.resolveArchiveDestinationSource(targetId) as? CaltaniaArchiveTargetResult.Ready)
            ?.target
            ?: throw IllegalStateException("Shortcut target is unavailable")
        require(target.matchesStableGameId(gameId))
        // The segments are joined with '/', so the stored relative path is portable whatever the
        // platform separator is. resolvePortable splits it the same way in authorize.
        val relative = PortableRelativePath.parse(
            target.driveRoot.relativize(target.gameRoot).joinToString("/") { it.toString() },
        )
        val containerRoot = target.container.rootDir.toPath().toAbsolutePath().normalize()
        val parent = requireNotNull(target.gameRoot.parent)
        requireExistingDirectory(parent)
        requireNoSymlinkComponents(parent, target.driveRoot)
        return createBinding(
            container = target.container,
            driveLetter = target.driveLetter,
            relativeDestination = relative,
            containerRoot = containerRoot,
            driveRoot = target.driveRoot,
            parent = parent,
        )
    }

    private fun createBinding(
        container: Container,
        driveLetter: Char,
        relativeDestination: PortableRelativePath,
        containerRoot: Path,
        driveRoot: Path,
        parent: Path,
    ): GameArchiveRestoreDestinationBinding {
        // New bindings always use the device/inode scheme. LEGACY_VOLATILE_V1 is only ever met
        // when verifying older bindings in authorize.
        val scheme = RestoreDirectoryBookmarkScheme.STABLE_DEVICE_INODE_V2
        return GameArchiveRestoreDestinationBinding(
            containerId = container.id,
            driveLetter = driveLetter,
            relativeDestination = relativeDestination,
            containerRootBookmark = Sha256Digest.parse(bookmarks.bookmark(containerRoot, scheme)),
            driveRootBookmark = Sha256Digest.parse(bookmarks.bookmark(driveRoot, scheme)),
            destinationParentBookmark = Sha256Digest.parse(bookmarks.bookmark(parent, scheme)),
            bookmarkScheme = scheme,
        )
    }

    private fun containerRoot(container: Container): Path =
        container.rootDir.toPath().toAbsolutePath().normalize().also(::requireExistingDirectory)

    /**
     * The letter must be exactly one character and is uppercased. Letters outside D..Y and blank
     * paths are dropped, and a letter configured more than once is dropped entirely. For example,
     * d→/a, D→/b and E→/c yield only E.
     */
    private fun configuredDrives(container: Container): List<ConfiguredDrive> =
        container.drivesIterator().mapNotNull { drive ->
            val letter = drive.letter.singleOrNull()?.uppercaseChar() ?: return@mapNotNull null
            if (letter !in 'D'..'Y' || drive.path.isBlank()) null else ConfiguredDrive(letter, drive.path)
        }.groupBy { drive -> drive.letter }.mapNotNull { (_, drives) -> drives.singleOrNull() }

    /**
     * Drive C always maps to .wine/drive_c under the container root and ignores any configured
     * drive entry.
     */
    private fun driveRoot(container: Container, letter: Char): Path =
        if (letter == 'C') {
            container.rootDir.toPath().resolve(".wine/drive_c").toAbsolutePath().normalize()
        } else {
            val matches = configuredDrives(container).filter { it.letter == letter }
            require(matches.size == 1)
            Paths.get(matches.single().path).toAbsolutePath().normalize()
        }.also(::requireExistingDirectory)

    /**
     * With "  My Game: Deluxe!  " and an id ending in abcdef123456, the characters ':' and '!'
     * become '-', giving "My Game- Deluxe-". Trimming then gives "My Game- Deluxe", and the result
     * is "winNS-My Game- Deluxe-abcdef123456". Whitespace other than a space has already become
     * '-', so the regex only collapses runs of spaces. The 96-character cut happens after
     * trimming, so the stem may end in a space or '-'.
     */
    private fun suggestedDestination(gameId: GameId, displayName: String): PortableRelativePath {
        val stem = Normalizer.normalize(displayName.trim(), Normalizer.Form.NFC)
            .map { character ->
                when {
                    character.isLetterOrDigit() -> character
                    character == '-' || character == '_' || character == ' ' -> character
                    else -> '-'
                }
            }
            .joinToString("")
            .trim(' ', '.', '-')
            .replace(Regex("\\s+"), " ")
            .take(96)
            .ifBlank { "Game" }
        return PortableRelativePath.parse("winNS-$stem-${gameId.value.takeLast(12)}")
    }

    /**
     * The name is trimmed, put in NFC form and capped at 128 characters. A blank name falls back
     * to the fixed label.
     */
    private fun normalizedContainerName(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFC).take(128).ifBlank { "Caltania container" }
}

// Resolves a '/'-separated portable path strictly below root; the root itself is rejected.
private fun resolvePortable(root: Path, value: String): Path {
    val rootPath = root.toAbsolutePath().normalize()
    // Each '/' segment is resolved in turn and '..' is collapsed only by the final normalize.
    // "x/../y" under /d gives /d/y and is accepted, while ".." escapes and "" stays at the root,
    // so both fail the require.
    val resolved = value.split('/').fold(rootPath) { current, segment ->
        current.resolve(segment)
    }.toAbsolutePath().normalize()
    require(resolved.startsWith(rootPath) && resolved != rootPath)
    return resolved
}

/**
 * Hashes a scheme tag, the normalized path and the file key, plus the creation time for V1.
 * Because the path is part of the input, the same directory reached by a different path gives a
 * different digest. A missing or blank file key throws IllegalArgumentException.
 */
internal fun directoryBookmark(path: Path, scheme: RestoreDirectoryBookmarkScheme): String {
    val normalized = path.toAbsolutePath().normalize()
    ArchivePathSafety.requireExistingDirectory(normalized)
    ArchivePathSafety.requireNoSymlinkComponents(normalized)
    val attributes = Files.readAttributes(
        normalized,
        BasicFileAttributes::class.java,
        LinkOption.NOFOLLOW_LINKS,
    )
    val fileKey = attributes.fileKey()?.toString()?.takeIf(String::isNotBlank)
        ?: throw IllegalArgumentException("Directory has no stable file identity")
    val bytes = ByteArrayOutputStream().also { sink ->
        DataOutputStream(sink).use { output ->
            output.writeUTF(
                when (scheme) {
                    RestoreDirectoryBookmarkScheme.LEGACY_VOLATILE_V1 -> "WINNS_DIRECTORY_BOOKMARK_V1"
                    RestoreDirectoryBookmarkScheme.STABLE_DEVICE_INODE_V2 -> "WINNS_DIRECTORY_BOOKMARK_V2"
                },
            )
            // writeUTF prefixes each string with its length, so adjacent fields cannot run
            // together. A string whose encoded form exceeds 65535 bytes makes writeUTF throw.
            output.writeUTF(normalized.toString())
            output.writeUTF(fileKey)
            if (scheme == RestoreDirectoryBookmarkScheme.LEGACY_VOLATILE_V1) {
                output.writeLong(attributes.creationTime().toMillis())
            }
        }
    }.toByteArray()
    return Sha256Digest.ofBytes(bytes).value
}

/**
 * Uses lstat, which does not follow a final symlink, and hashes st_dev and st_ino as raw longs
 * after the V2 tag and path, instead of a file-key string.
 */
internal fun androidDeviceInodeBookmark(path: Path): String {
    val normalized = path.toAbsolutePath().normalize()
    ArchivePathSafety.requireExistingDirectory(normalized)
    ArchivePathSafety.requireNoSymlinkComponents(normalized)
    val status = Os.lstat(normalized.toString())
    // A non-directory fails with IllegalArgumentException, matching how the other checks report
    // unsafe paths.
    require(OsConstants.S_ISDIR(status.st_mode)) { "Directory identity target is not a directory" }
    val bytes = ByteArrayOutputStream().also { sink ->
        DataOutputStream(sink).use { output ->
            output.writeUTF("WINNS_DIRECTORY_BOOKMARK_V2")
            output.writeUTF(normalized.toString())
            output.writeLong(status.st_dev)
            output.writeLong(status.st_ino)
        }
    }.toByteArray()
    return Sha256Digest.ofBytes(bytes).value
}
