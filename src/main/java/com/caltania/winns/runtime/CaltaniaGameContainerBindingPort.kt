/*
 * Keeps a per-game choice of which container shortcut should launch a game, stored as small JSON
 * records in private SharedPreferences under keys of the form "binding.<game id>". readSnapshot
 * scans every container and every shortcut and builds one option per container, each with a
 * compatibility verdict. read wraps that scan so failures become a reason text. bind validates a
 * choice, may copy the current game's shortcut into the chosen container's Desktop, stores the
 * record, then reads it back and undoes both steps if the read-back fails. resolveForLaunch turns
 * the stored record, or its absence, into an automatic, explicit or rejected launch target.
 * Shortcut copying runs under one shared lock.
 */
package com.caltania.winns.runtime

import android.content.Context
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import com.caltania.container.Shortcut
import com.caltania.core.GeneralComponents
import com.caltania.core.WineInfo
import com.caltania.core.WineUtils
import com.caltania.winns.config.CaltaniaConfigDocumentEditor
import com.caltania.xenvironment.RootFS
import dev.obnofen.core.model.GameId
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Arrays
import java.util.UUID

class CaltaniaGameContainerBindingPort(context: Context) {
    /**
     * Only the application context is kept, so this object does not hold on to the context the
     * caller passed in.
     */
    private val appContext = context.applicationContext
    /**
     * Each value is a PersistedBinding.encode() string. Values that fail to decode are treated as
     * a corrupt binding, not as a missing one.
     */
    private val preferences = appContext.getSharedPreferences("winns-game-container-bindings", Context.MODE_PRIVATE)

    /**
     * Returns the stored target only when the caller's list still offers it. A missing record, a
     * corrupt record or a target that is no longer listed all give null, and no compatibility
     * check is made here.
     */
    fun preferredTargetId(gameId: GameId, availableTargetIds: Collection<String>): String? =
        readRecord(gameId)
            ?.targetId
            ?.takeIf(availableTargetIds::contains)

    /**
     * Any exception from the scan, including the error() thrown when the reference shortcut is not
     * found or not unique, becomes Unavailable. A null or blank message falls back to a generic
     * reason.
     */
    fun read(gameId: GameId, fallbackTargetId: String): GameContainerBindingReadResult {
        return runCatching { readSnapshot(gameId, fallbackTargetId) }.fold(
            onSuccess = GameContainerBindingReadResult::Ready,
            onFailure = { error ->
                GameContainerBindingReadResult.Unavailable(error.message?.takeIf { it.isNotBlank() } ?: "无法读取容器绑定")
            }
        )
    }

    /**
     * Order matters here: validate against a fresh snapshot, create a shortcut if needed, persist,
     * then read back. Every failure after creation calls rollback so that no orphan shortcut is
     * left behind.
     */
    fun bind(gameId: GameId, fallbackTargetId: String, containerId: Int): GameContainerBindingWriteResult {
        val snapshotResult = read(gameId, fallbackTargetId)
        val snapshot = when (snapshotResult) {
            is GameContainerBindingReadResult.Ready -> snapshotResult.snapshot
            is GameContainerBindingReadResult.Unavailable ->
                return GameContainerBindingWriteResult.Rejected(snapshotResult.reason)
        }
        // Options are built one per container, so at most one can match. Null means the container
        // disappeared after the caller's snapshot.
        val selected = snapshot.options.singleOrNull { it.containerId == containerId }
            ?: return GameContainerBindingWriteResult.Rejected("所选容器已经变化，请刷新后重试")
        if (!selected.enabled) {
            return GameContainerBindingWriteResult.Rejected(selected.unavailableReason ?: "该容器不能安全运行此游戏")
        }
        // A null targetId means the container has no shortcut for this game yet. The option was
        // enabled, so the creation policy already passed and a copy is made now.
        val createdByOperation = if (selected.targetId == null) {
            when (val creation = createTargetShortcut(gameId, fallbackTargetId, containerId)) {
                is TargetShortcutCreationResult.Created -> creation
                is TargetShortcutCreationResult.Rejected ->
                    return GameContainerBindingWriteResult.Rejected(creation.reason)
            }
        } else null
        // When selected.targetId is null, createdByOperation was set above or the method already
        // returned, so the id is non-null on every path that reaches here.
        val targetId = selected.targetId ?: createdByOperation?.targetId
                ?: error("Required value was null.")
        // The record is built from the target shortcut's own extras. That shortcut must carry this
        // game's runtime id and a non-blank canonical id.
        val record = bindingRecordForTarget(gameId, targetId)
        if (record == null) {
            val rejection =
                GameContainerBindingWriteResult.Rejected("目标快捷方式缺少完整游戏身份，不能保存绑定")
            createdByOperation?.rollback()
            return rejection
        }
        val preferenceKey = bindingKey(gameId)
        // The old raw value is kept so that a failed read-back can restore exactly what was there,
        // including "no record".
        val previousValue = preferences.getString(preferenceKey, null)
        // commit() writes synchronously and reports success, which the rollback decision below
        // depends on.
        val preferenceWritten = preferences.edit().putString(preferenceKey, record.encode()).commit()
        if (!preferenceWritten) {
            val rejection = GameContainerBindingWriteResult.Rejected("保存逐游戏容器绑定失败")
            createdByOperation?.rollback()
            return rejection
        }
        // The new target is passed as the fallback, so the read-back scan uses the bound shortcut
        // itself as its reference.
        val readBack = read(gameId, targetId)
        val finalRead = if (readBack is GameContainerBindingReadResult.Ready) {
            // The option is selected only when its target equals the stored record's targetId. The
            // binding is accepted only when that option is also enabled.
            val boundOption = readBack.snapshot.options.singleOrNull { it.targetId == targetId && it.selected }
            if (boundOption?.enabled == true) readBack
            else GameContainerBindingReadResult.Unavailable(
                boundOption?.unavailableReason ?: "目标绑定在保存后已失效")
        } else readBack
        if (finalRead is GameContainerBindingReadResult.Ready) {
            return GameContainerBindingWriteResult.Bound(
                finalRead.snapshot,
                shortcutCreated = createdByOperation?.file != null
            )
        }
        val failureReason = (finalRead as GameContainerBindingReadResult.Unavailable).reason
        // With no earlier value the key is removed, otherwise the earlier JSON is written back.
        val preferenceRestored = if (previousValue == null) {
            preferences.edit().remove(preferenceKey).commit()
        } else {
            preferences.edit().putString(preferenceKey, previousValue).commit()
        }
        // No creation, or a creation that reused an existing shortcut, counts as restored. For
        // example, a null createdByOperation gives null != false, which is true.
        val shortcutRestored = createdByOperation?.rollback() != false
        val restorationSummary = if (preferenceRestored && shortcutRestored) {
            "绑定回读失败，创建内容和原绑定已恢复"
        } else {
            "绑定回读失败，且完整回滚失败"
        }
        return GameContainerBindingWriteResult.Rejected("$restorationSummary：$failureReason")
    }

    private fun uniqueShortcutPath(desktop: Path, baseName: String): Path? {
        // A blank name becomes "winNS Game". Names are cut to 96 characters before the ".desktop"
        // suffix is added.
        val fileBaseName = baseName.ifBlank { "winNS Game" }.take(96)
        // Plain name first, then numbered variants until a free one is found.
        return sequence {
            yield("$fileBaseName.desktop")
            var suffix = 2
            while (true) {
                yield("$fileBaseName ($suffix).desktop")
                suffix++
            }
        }
            .map { fileName -> desktop.resolve(fileName) }
            .firstOrNull { candidate -> !Files.exists(candidate, LinkOption.NOFOLLOW_LINKS) }
    }

    fun unbind(gameId: GameId) {
        // Unlike bind, this uses apply(), so the removal is written asynchronously and its success
        // is not reported.
        preferences.edit().remove(bindingKey(gameId)).apply()
    }

    /**
     * Runs under a shared lock so that two concurrent creations do not both pass the "already
     * exists" check for the same game and container. Every early rejection happens before any file
     * is written. Failures after the write delete the new file.
     */
    private fun createTargetShortcut(
        gameId: GameId,
        fallbackTargetId: String,
        containerId: Int
    ): TargetShortcutCreationResult = synchronized(SHORTCUT_IDENTITY_WRITE_LOCK) {
        val manager = ContainerManager(appContext)
        val shortcuts = manager.loadShortcuts(null).filterNot { it.file.isDirectory }
        // The source is the shortcut currently used by the game, found by the caller's target id.
        // It must be unique.
        val source = shortcuts.singleOrNull { targetId(it) == fallbackTargetId }
            ?: return@synchronized TargetShortcutCreationResult.Rejected("当前游戏快捷方式已经变化，请刷新后重试")
        val targetContainer = manager.getContainerById(containerId)
            ?: return@synchronized TargetShortcutCreationResult.Rejected("目标容器已经变化，请刷新后重试")
        val runtimeGameId = source.getExtra("winnsRuntimeGameId")
        val canonicalGameId = source.getExtra("winnsCanonicalGameId")
        // The source must be tagged with exactly this game's runtime id and a non-blank canonical
        // id. Otherwise the copy would carry an incomplete identity.
        if (runtimeGameId != gameId.value || canonicalGameId.isBlank()) {
            return@synchronized TargetShortcutCreationResult.Rejected("当前游戏缺少完整身份，无法创建快捷方式")
        }
        // Shortcuts are listed again under the lock. If the container already has one entry for
        // this runtime id, it is reused, and the null file tells rollback that nothing needs
        // deleting.
        val alreadyExistingTarget = manager.loadShortcuts(null).filterNot { it.file.isDirectory }
            .singleOrNull { shortcut ->
                shortcut.container.id == containerId &&
                    shortcut.getExtra("winnsRuntimeGameId") == runtimeGameId
            }
        if (alreadyExistingTarget != null) {
            return@synchronized TargetShortcutCreationResult.Created(targetId(alreadyExistingTarget), file = null)
        }
        // The same creation policy that readSnapshot used to enable the option is checked again,
        // because the container may have changed since then.
        shortcutCreationRejection(source, targetContainer, canonicalGameId)?.let { reason ->
            return@synchronized TargetShortcutCreationResult.Rejected(reason)
        }
        val filesRoot = appContext.filesDir.toPath().toAbsolutePath().normalize()
        val sourceFile = source.file.toPath().toAbsolutePath().normalize()
        val desktop = File(targetContainer.userDir, "Desktop").toPath().toAbsolutePath().normalize()
        // Both the source file and the Desktop directory must lie under the app's files directory
        // with no symlink along the way. The source must be a regular file, and the Desktop must
        // be a directory.
        if (!safeRegularFile(sourceFile, filesRoot) || !safeDirectory(desktop, filesRoot)) {
            return@synchronized TargetShortcutCreationResult.Rejected("快捷方式路径不在受信任的容器目录")
        }
        // Files larger than 1_048_576 bytes (1 MiB) and read errors are both rejected.
        val sourceBytes = runCatching { Files.readAllBytes(sourceFile) }.getOrNull()
            ?.takeIf { it.size <= 1_048_576 }
            ?: return@synchronized TargetShortcutCreationResult.Rejected("无法安全读取当前游戏快捷方式")
        // Strict decoding rejects malformed bytes instead of replacing them, so the rewritten file
        // cannot silently change the original text.
        val sourceText = decodeUtf8(sourceBytes)
            ?: return@synchronized TargetShortcutCreationResult.Rejected("当前游戏快捷方式不是有效 UTF-8 文档")
        val destination = uniqueShortcutPath(desktop, source.file.nameWithoutExtension)
            ?: return@synchronized TargetShortcutCreationResult.Rejected("目标容器无法分配新的快捷方式名称")
        val metadata = targetShortcutMetadata(source, targetContainer, runtimeGameId, canonicalGameId)
        // The result is written as UTF-8 bytes, which createAtomically compares byte for byte
        // after publishing.
        val replacement = CaltaniaConfigDocumentEditor.updateDesktopExtraData(
            sourceText,
            metadata
        ).toByteArray(StandardCharsets.UTF_8)
        // The copy is published under a name that was free, and it is never written over an
        // existing shortcut.
        if (!createAtomically(destination, replacement)) {
            return@synchronized TargetShortcutCreationResult.Rejected("无法在目标容器创建游戏快捷方式")
        }
        val createdShortcutFile = destination.toFile()
        // Parsing the new file as a Shortcut confirms it can be read back. If parsing throws, the
        // file is deleted.
        val createdShortcut = runCatching {
            Shortcut(targetContainer, createdShortcutFile)
        }.onFailure {
            Files.deleteIfExists(destination)
        }.getOrNull() ?: return@synchronized TargetShortcutCreationResult.Rejected(
            "目标快捷方式创建后无法读取，已回滚"
        )
        // No automatic reference is passed, so the copy must pass the identity check through its
        // canonical id and must match its container's run-profile signature on its own.
        validateCandidate(
            candidate = createdShortcut,
            selectedTargetId = fallbackTargetId,
            canonicalGameId = canonicalGameId,
            saveCompatibilityGroup = source.getExtra("winnsSaveCompatibilityGroup"),
            automaticReferenceTargetId = null
        )?.let { reason ->
            Files.deleteIfExists(destination)
            return@synchronized TargetShortcutCreationResult.Rejected("目标快捷方式校验失败，已回滚：$reason")
        }
        TargetShortcutCreationResult.Created(targetId(createdShortcut), createdShortcutFile)
    }

    private fun readSnapshot(gameId: GameId, fallbackTargetId: String): GameContainerBindingSnapshot {
        val manager = ContainerManager(appContext)
        val shortcuts = manager.loadShortcuts(null).filterNot { it.file.isDirectory }
        // The error() message becomes the Unavailable reason through read().
        val reference = shortcuts.singleOrNull { targetId(it) == fallbackTargetId }
            ?: error("所选游戏快捷方式已经变化，请刷新后重试")
        // Takes gameId.value when any of the four id keys on the reference holds it. Otherwise it
        // takes the reference's runtime id, or its target id when that is blank. For example, a
        // reference tagged only with canonicalGameId equal to the game id yields gameId.value.
        val runtimeGameId = listOf("winnsRuntimeGameId", "winnsCanonicalGameId", "canonicalGameId", "runtimeGameId")
            .firstNotNullOfOrNull { key -> reference.getExtra(key).takeIf { it == gameId.value } }
            ?: reference.getExtra("winnsRuntimeGameId").takeIf(String::isNotBlank) ?: targetId(reference)
        val rawBinding = preferences.getString(bindingKey(gameId), null)
        // A value that exists but fails to decode gives persisted == null while rawBinding !=
        // null. The status below reports that as a corrupt record.
        val persisted = rawBinding?.let(PersistedBinding::decode)
        // Stored identity and save group take priority over the reference's extras, so checks
        // follow what was bound rather than the current entry.
        val canonicalGameId = persisted?.canonicalGameId ?: reference.getExtra("winnsCanonicalGameId")
        val saveCompatibilityGroup = persisted?.saveCompatibilityGroup ?: reference.getExtra("winnsSaveCompatibilityGroup")
        val selectedTargetId = persisted?.targetId ?: fallbackTargetId
        // One option per container, in ascending id order. A shortcut belongs to the game if any
        // id key matches, if its canonical id matches, or if its file name equals the reference's
        // file name.
        val options = manager.containers.sortedBy { it.id }.map { container ->
            val matchingShortcuts = shortcuts.filter { shortcut ->
                shortcut.container.id == container.id &&
                    (
                        shortcut.getExtra("winnsRuntimeGameId") == runtimeGameId ||
                            shortcut.getExtra("winnsCanonicalGameId") == runtimeGameId ||
                            shortcut.getExtra("canonicalGameId") == runtimeGameId ||
                            shortcut.getExtra("runtimeGameId") == runtimeGameId ||
                            (
                                (
                                    canonicalGameId.isNotBlank() &&
                                        (
                                            shortcut.getExtra("winnsCanonicalGameId") == canonicalGameId ||
                                                shortcut.getExtra("canonicalGameId") == canonicalGameId
                                            )
                                    ) ||
                                    shortcut.file.name == reference.file.name
                                )
                    )
            }
            val shortcut = matchingShortcuts.singleOrNull()
            // Several matches are ambiguous and always rejected. No match asks whether a copy
            // could be created. Exactly one match is fully validated.
            val rejection = when {
                matchingShortcuts.size > 1 -> "该容器存在多个同身份入口，无法确定启动目标"
                shortcut == null -> shortcutCreationRejection(reference, container, canonicalGameId)
                else -> validateCandidate(
                    candidate = shortcut,
                    selectedTargetId = selectedTargetId,
                    canonicalGameId = canonicalGameId,
                    saveCompatibilityGroup = saveCompatibilityGroup,
                    automaticReferenceTargetId = if (persisted == null) fallbackTargetId else null
                )
            }
            // A matched shortcut's own save group is used even when it is blank. The reference's
            // group is used only when there is no shortcut.
            val shortcutSaveGroup = shortcut?.getExtra("winnsSaveCompatibilityGroup")
                ?: reference.getExtra("winnsSaveCompatibilityGroup")
            GameContainerBindingOption(
                containerId = container.id,
                containerName = container.name,
                targetId = shortcut?.let(::targetId),
                runtimeFamily = container.runtimeFamily,
                wineVersion = container.wineVersion,
                selected = shortcut?.let(::targetId) == selectedTargetId,
                enabled = rejection == null && matchingShortcuts.size <= 1,
                createsShortcut = shortcut == null && matchingShortcuts.isEmpty() && rejection == null,
                unavailableReason = rejection,
                saveNotice = GameContainerCompatibilityPolicy.saveNotice(
                    known = saveCompatibilityGroup.isNotBlank() &&
                        shortcutSaveGroup.isNotBlank(),
                    matches = shortcutSaveGroup == saveCompatibilityGroup
                )
            )
        }
        val selectedOption = options.firstOrNull(GameContainerBindingOption::selected)
        // A corrupt record, or a stored target no longer present in any container, is reported
        // instead of the normal save notice.
        val status = when {
            rawBinding != null && persisted == null ->
                "绑定记录已损坏；启动将保持阻断，直到重新选择容器"
            persisted != null && selectedOption == null ->
                "此前绑定已失效；启动将保持阻断，直到重新选择容器"
            else -> listOfNotNull(
                selectedOption?.saveNotice,
                "切换只更换运行电脑，不迁移或覆盖存档。电脑内的存档可能不同，游戏目录中的存档仍可能共用。"
            ).joinToString("；")
        }
        return GameContainerBindingSnapshot(
            currentContainerId = selectedOption?.containerId,
            currentContainerLabel = selectedOption?.let(::label),
            options = options,
            notice = status
        )
    }

    /**
     * With no record, the fallback entry launches automatically if its option is enabled. A
     * corrupt record always blocks. A stale record is dropped when the fallback is still valid. A
     * live record launches explicitly only if its option is enabled.
     */
    internal fun resolveForLaunch(gameId: GameId, fallbackTargetId: String): GameContainerLaunchBinding {
        val rawValue = preferences.getString(bindingKey(gameId), null)
            ?: return when (val read = read(gameId, fallbackTargetId)) {
                is GameContainerBindingReadResult.Ready -> {
                    // The fallback is looked up by target id. A missing entry means its container
                    // or file changed after the caller's list was built.
                    val fallback = read.snapshot.options.singleOrNull { it.targetId == fallbackTargetId }
                        ?: return GameContainerLaunchBinding.Rejected("当前游戏入口或运行容器已经变化，请刷新后重试")
                    if (fallback.enabled) {
                        GameContainerLaunchBinding.Automatic(fallbackTargetId)
                    } else {
                        GameContainerLaunchBinding.Rejected(
                            fallback.unavailableReason ?: "当前容器未通过启动前兼容性校验"
                        )
                    }
                }
                is GameContainerBindingReadResult.Unavailable ->
                    GameContainerLaunchBinding.Rejected(read.reason)
            }
        // A corrupt record does not fall back to the automatic target. Launching stays blocked
        // until the user chooses again.
        val record = PersistedBinding.decode(rawValue)
            ?: return GameContainerLaunchBinding.Rejected("逐游戏容器绑定记录已损坏，请重新选择容器")
        return when (val read = read(gameId, fallbackTargetId)) {
            is GameContainerBindingReadResult.Ready -> {
                // The snapshot marks the stored target as selected, so a lookup miss means that
                // shortcut or its container no longer exists.
                val selected = read.snapshot.options.singleOrNull { it.targetId == record.targetId }
                if (selected == null) {
                    val fallbackStillValid =
                        read.snapshot.options.singleOrNull { it.targetId == fallbackTargetId }
                            ?.takeIf(GameContainerBindingOption::enabled)
                    if (fallbackStillValid != null) {
                        // Removes the stale record so later launches take the no-record path.
                        // apply() does not wait for the write.
                        preferences.edit().remove(bindingKey(gameId)).apply()
                        return GameContainerLaunchBinding.Automatic(fallbackTargetId)
                    }
                    return GameContainerLaunchBinding.Rejected("已绑定的运行容器或游戏入口已经不存在")
                }
                if (selected.enabled) GameContainerLaunchBinding.Explicit(
                    selected.targetId ?: error("Required value was null.")
                )
                else GameContainerLaunchBinding.Rejected(
                    selected.unavailableReason ?: "已绑定容器未通过启动前兼容性校验"
                )
            }
            is GameContainerBindingReadResult.Unavailable ->
                GameContainerLaunchBinding.Rejected(read.reason)
        }
    }

    /**
     * Returns null when the candidate may launch, otherwise the policy's rejection text. All
     * checks run against the candidate's own container.
     */
    private fun validateCandidate(
        candidate: Shortcut,
        selectedTargetId: String,
        canonicalGameId: String,
        saveCompatibilityGroup: String,
        automaticReferenceTargetId: String?
    ): String? {
        // This is true only for the shortcut the game is currently using when no binding is
        // stored.
        val isReferenceTarget = automaticReferenceTargetId == targetId(candidate)
        val candidateSignature = candidate.getExtra("winnsRunProfileBindingSignature")
        val containerSignature = candidate.container.getExtra("winnsRunProfileBindingSignature")
        return GameContainerCompatibilityPolicy.rejection(
            GameContainerCompatibilityFacts(
                sameTarget = selectedTargetId == targetId(candidate),
                prefixValid = prefixValid(candidate.container),
                wineAvailable = wineAvailable(candidate.container),
                runtimeAndWineAbiCompatible = runtimeAndWineAbiCompatible(candidate.container, candidate),
                entryExists = entryExists(candidate),
                identityMatches = isReferenceTarget ||
                    (canonicalGameId.isNotBlank() &&
                        candidate.getExtra("winnsCanonicalGameId") == canonicalGameId),
                saveCompatibilityKnown =
                    saveCompatibilityGroup.isNotBlank() &&
                        candidate.getExtra("winnsSaveCompatibilityGroup").isNotBlank(),
                saveCompatibilityMatches =
                    candidate.getExtra("winnsSaveCompatibilityGroup") == saveCompatibilityGroup,
                // Both signatures absent, or both present and identical.
                profileBindingMatches =
                    isReferenceTarget ||
                        (candidateSignature.isBlank() && containerSignature.isBlank()) ||
                        (candidateSignature.isNotBlank() && containerSignature.isNotBlank() &&
                            candidateSignature == containerSignature)
            ),
            false
        )
    }

    /**
     * The container's config JSON must declare the same id as the container. An unreadable or
     * malformed config gives -1. The prefix must also contain drive_c/windows and both registry
     * files.
     */
    private fun prefixValid(container: Container): Boolean {
        val prefix = File(container.rootDir, ".wine")
        val configuredId = runCatching {
            JSONObject(container.configFile.readText()).optInt("id", -1)
        }.getOrDefault(-1)
        return configuredId == container.id &&
            File(prefix, "drive_c/windows").isDirectory &&
            File(prefix, "system.reg").isFile &&
            File(prefix, "user.reg").isFile
    }

    private fun wineAvailable(container: Container): Boolean {
        val rootFs = RootFS.find(appContext)
        if (!rootFs.isValid) return false
        val wineRoot = if (WineInfo.isMainWineVersion(container.wineVersion)) {
            // The leading slash is removed so that the path is resolved under the rootfs
            // directory.
            File(rootFs.rootDir, rootFs.winePath.removePrefix("/"))
        } else {
            File(rootFs.rootDir, "opt/installed-wine/${container.wineVersion}")
        }
        // Either a 32-bit-style wine or a wine64 binary is enough.
        return File(wineRoot, "bin/wine").isFile || File(wineRoot, "bin/wine64").isFile
    }

    private fun runtimeAndWineAbiCompatible(container: Container, shortcut: Shortcut): Boolean {
        val containerFamily = container.runtimeFamily
        // A shortcut with no family recorded inherits the container's family, so only an explicit
        // mismatch fails.
        val shortcutFamily = shortcut.getExtra("winnsRuntimeFamily").ifBlank { containerFamily }
        if (shortcutFamily != containerFamily) return false
        return runtimeAndWineAbiCompatible(container)
    }

    private fun runtimeAndWineAbiCompatible(container: Container): Boolean {
        val family = container.runtimeFamily
        val wine = WineInfo.fromIdentifier(appContext, container.wineVersion)
        val wineAbi = container.getExtra("winnsWineAbi")
        val declaredGuest = container.getExtra("winnsGuestMachine")
        // Only two families are recognised. FEX needs an ARM64EC wine, an ABI and guest machine
        // declared as ARM64EC, and an available FEX core version, with a built-in default when
        // none is set. Box64 needs a non-ARM64EC wine whose ABI is blank or x86_64. Any other
        // family fails.
        return when (family) {
            "FEX_ARM64EC" -> {
                val fex = container.getExtra("winnsFexVersion").ifBlank { "2608" }
                wine.isArm64EC && wineAbi.contains("ARM64EC", true) &&
                    declaredGuest.equals("ARM64EC", true) &&
                    componentAvailable(GeneralComponents.Type.FEXCORE, fex)
            }
            "BOX64_WINE" -> !wine.isArm64EC && (wineAbi.isBlank() || wineAbi.contains("X86_64", true))
            else -> false
        }
    }

    /**
     * Checks whether a copy of the source shortcut could run in the target container. The source's
     * command must resolve to an existing file inside the target container's drives.
     */
    private fun shortcutCreationRejection(
        source: Shortcut,
        target: Container,
        canonicalGameId: String
    ): String? = TargetShortcutCreationPolicy.rejection(
        TargetShortcutCreationFacts(
            prefixValid = prefixValid(target),
            wineAvailable = wineAvailable(target),
            runtimeAndWineAbiCompatible = runtimeAndWineAbiCompatible(target),
            entryExists = entryExists(source.path ?: "", target),
            identityComplete = canonicalGameId.isNotBlank() &&
                source.getExtra("winnsRuntimeGameId").isNotBlank()
        )
    )

    /**
     * A version counts if it is either bundled or installed for the app.
     */
    private fun componentAvailable(type: GeneralComponents.Type, version: String): Boolean =
        version in GeneralComponents.getBuiltinComponentNames(type) ||
            version in GeneralComponents.getInstalledComponentNames(type, appContext)

    private fun entryExists(shortcut: Shortcut): Boolean = entryExists(shortcut.path ?: "", shortcut.container)

    /**
     * Takes the executable part of the command, maps the DOS path into the container, and requires
     * the resolved canonical path to be a regular file. Errors while resolving count as missing.
     */
    private fun entryExists(command: String, container: Container): Boolean {
        val dosPath = executableDosPath(command) ?: return false
        val unixPath = WineUtils.dosToUnixPath(dosPath, container)
        if (unixPath.isBlank()) return false
        return runCatching { File(unixPath).canonicalFile }.getOrNull()?.isFile == true
    }

    /**
     * The insertion order of the map is kept. Identity, save group and fullscreen come from the
     * source. Runtime, ABI and run-profile fields come from the target container. Blank extras are
     * passed as null. The guest machine defaults to ARM64EC for FEX runtimes and AMD64 otherwise,
     * and fullscreen defaults to "1".
     */
    private fun targetShortcutMetadata(
        source: Shortcut,
        target: Container,
        runtimeGameId: String,
        canonicalGameId: String
    ): Map<String, String?> = linkedMapOf(
        "winnsRuntimeGameId" to runtimeGameId,
        "winnsCanonicalGameId" to canonicalGameId,
        "winnsGameIdentityProvider" to source.getExtra("winnsGameIdentityProvider").ifBlank { null },
        "winnsGameIdentityExternalId" to source.getExtra("winnsGameIdentityExternalId").ifBlank { null },
        "winnsLegacyCanonicalGameId" to source.getExtra("winnsLegacyCanonicalGameId").ifBlank { null },
        "winnsSaveCompatibilityGroup" to source.getExtra("winnsSaveCompatibilityGroup").ifBlank { null },
        "winnsRuntimeFamily" to target.runtimeFamily,
        "winnsHostAbi" to target.hostAbi,
        "winnsWineAbi" to target.wineAbi,
        "winnsGuestMachine" to target.getExtra("winnsGuestMachine", if (target.isFexRuntime) "ARM64EC" else "AMD64"),
        "winnsRunProfileId" to target.getExtra("winnsRunProfileId").ifBlank { null },
        "winnsRunProfileRevision" to target.getExtra("winnsRunProfileRevision").ifBlank { null },
        "winnsRunProfileBindingSignature" to target.getExtra("winnsRunProfileBindingSignature").ifBlank { null },
        "winnsBox64Version" to target.getExtra("winnsBox64Version").ifBlank { null },
        "winnsFexVersion" to target.getExtra("winnsFexVersion").ifBlank { null },
        "winnsFexPreset" to target.getExtra("winnsFexPreset").ifBlank { null },
        "winnsRunProfileSource" to target.getExtra("winnsRunProfileSource").ifBlank { null },
        "forceFullscreen" to (source.getExtra("forceFullscreen").ifBlank { "1" })
    )

    /**
     * The path must be under root, no segment below root may be a symlink, and the final entry
     * must be a regular file itself rather than a link to one.
     */
    private fun safeRegularFile(path: Path, root: Path): Boolean =
        path.startsWith(root) && !hasSymlink(root, path) &&
            Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)

    private fun safeDirectory(path: Path, root: Path): Boolean =
        path.startsWith(root) && !hasSymlink(root, path) &&
            Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)

    /**
     * Walks every path segment below root. For example, for root R and path R/a/b it checks R/a,
     * then R/a/b. Root itself is not checked.
     */
    private fun hasSymlink(root: Path, path: Path): Boolean {
        var cursor = root
        root.relativize(path).forEach { segment ->
            cursor = cursor.resolve(segment)
            if (Files.isSymbolicLink(cursor)) return true
        }
        return false
    }

    private fun decodeUtf8(bytes: ByteArray): String? = runCatching {
        StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }.getOrNull()

    /**
     * Writes to a hidden sibling with a random name, then renames it into place atomically, so the
     * shortcut never appears half-written. The bytes are read back and compared. Returns true only
     * when the published file matches.
     */
    private fun createAtomically(destination: Path, bytes: ByteArray): Boolean {
        val temporary = destination.resolveSibling(
            ".${destination.fileName}.winns-${UUID.randomUUID()}.tmp"
        )
        var published = false
        try {
            // CREATE_NEW fails if the temporary name exists, and SYNC forces each write to storage
            // before the move.
            Files.newByteChannel(
                temporary,
                setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, StandardOpenOption.SYNC, LinkOption.NOFOLLOW_LINKS)
            ).use { channel ->
                val buffer = ByteBuffer.wrap(bytes)
                // A channel write may accept only part of the buffer, so writing repeats until
                // nothing remains.
                while (buffer.hasRemaining()) channel.write(buffer)
            }
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE)
            published = true
            return Arrays.equals(Files.readAllBytes(destination), bytes).also { matches ->
                if (!matches) {
                    Files.deleteIfExists(destination)
                    published = false
                }
            }
        } catch (e: AtomicMoveNotSupportedException) {
            // 缺失名称原子发布是唯一受支持的路径；绝不回退到可见的覆盖写入。
            return false
        } catch (e: Exception) {
            return false
        } finally {
            // The temporary file is always removed. The destination is removed unless it was
            // published and verified.
            runCatching { Files.deleteIfExists(temporary) }
            if (!published) runCatching { Files.deleteIfExists(destination) }
        }
    }

    /**
     * A leading quoted path is taken as it stands, so spaces inside it are allowed. Otherwise the
     * regex finds the first drive-letter path ending in an executable extension. For example,
     * C:\Games\game.exe -windowed gives C:\Games\game.exe.
     */
    private fun executableDosPath(command: String): String? {
        val value = command.trim()
        if (value.isEmpty()) return null
        if (value.startsWith('"')) {
            val end = value.indexOf('"', startIndex = 1)
            // end > 1 rejects an empty pair of quotes, which then falls through to the regex.
            if (end > 1) return value.substring(1, end)
        }
        return DOS_EXECUTABLE.find(value)?.value?.trim()?.trim('"')
    }

    /**
     * Builds the record from the shortcut as it is on disk now. Null when the shortcut is gone,
     * not unique, tagged with another game's runtime id, or missing a canonical id.
     */
    private fun bindingRecordForTarget(gameId: GameId, targetId: String): PersistedBinding? {
        val shortcut = ContainerManager(appContext)
            .loadShortcuts(null)
            .filterNot { it.file.isDirectory }
            .singleOrNull { targetId(it) == targetId }
            ?: return null
        val runtimeGameId = shortcut.getExtra("winnsRuntimeGameId")
        val canonicalGameId = shortcut.getExtra("winnsCanonicalGameId")
        if (runtimeGameId != gameId.value || canonicalGameId.isBlank()) return null
        return PersistedBinding(
            targetId = targetId,
            canonicalGameId = canonicalGameId,
            saveCompatibilityGroup = shortcut.getExtra("winnsSaveCompatibilityGroup")
        )
    }

    /**
     * For example, container 3 named Main gives "#3 · Main · " followed by the runtime family and
     * the wine version.
     */
    private fun label(option: GameContainerBindingOption): String = buildString {
        append("#").append(option.containerId).append(" · ").append(option.containerName)
        append(" · ").append(option.runtimeFamily).append(" · ").append(option.wineVersion)
    }

    /**
     * For example, "shortcut:3:Game.desktop". The container id makes equal file names in different
     * containers distinct.
     */
    private fun targetId(shortcut: Shortcut): String =
        "shortcut:${shortcut.container.id}:${shortcut.file.name}"

    private fun bindingKey(gameId: GameId) = "binding.${gameId.value}"

    private fun readRecord(gameId: GameId): PersistedBinding? =
        preferences.getString(bindingKey(gameId), null)?.let(PersistedBinding::decode)

    /**
     * The JSON stored per game. decode accepts only records that encode could have produced with a
     * valid target.
     */
    private data class PersistedBinding(
        val targetId: String,
        val canonicalGameId: String,
        val saveCompatibilityGroup: String
    ) {
        fun encode(): String = JSONObject()
            .put("schemaVersion", 1)
            .put("targetId", targetId)
            .put("canonicalGameId", canonicalGameId)
            .put("saveCompatibilityGroup", saveCompatibilityGroup)
            .toString()

        companion object {
            @Suppress("TooGenericExceptionCaught")
            fun decode(raw: String): PersistedBinding? = runCatching {
                val value = JSONObject(raw)
                if (value.optInt("schemaVersion") != 1) return@runCatching null
                val target = value.optString("targetId")
                val canonical = value.optString("canonicalGameId")
                if (!target.startsWith("shortcut:") || canonical.isBlank()) {
                    return@runCatching null
                }
                PersistedBinding(
                    targetId = target,
                    canonicalGameId = canonical,
                    saveCompatibilityGroup = value.optString("saveCompatibilityGroup")
                )
            }.getOrNull()
        }
    }

    private sealed interface TargetShortcutCreationResult {
        data class Created(val targetId: String, val file: File?) : TargetShortcutCreationResult {
            /**
             * Returns true when there is nothing to undo: no file was created, or the file is
             * already gone. Otherwise it returns the delete result, and any exception gives false.
             */
            fun rollback(): Boolean {
                val createdFile = file ?: return true
                return runCatching { !createdFile.exists() || createdFile.delete() }.getOrDefault(false)
            }
        }

        data class Rejected(val reason: String) : TargetShortcutCreationResult
    }

    private companion object {
        /**
         * Case-insensitive. It matches a drive letter, a colon, a slash or backslash, and the
         * shortest text ending in .exe, .com, .bat or .cmd that is followed by whitespace, the end
         * of the string or a quote.
         */
        private val DOS_EXECUTABLE =
            Regex("(?i)[a-z]:[\\\\/].*?\\.(exe|com|bat|cmd)(?=\\s|$|\")")
    }
}
