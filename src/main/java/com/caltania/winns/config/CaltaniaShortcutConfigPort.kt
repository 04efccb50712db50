/*
 * Reads and edits the per-game runtime settings kept in a shortcut file's desktop extra data. A
 * game is mapped to a shortcut target id, which resolveShortcut parses and matches against the
 * shortcuts that ContainerManager loads. Reads build a snapshot of the current values together
 * with option lists for Box64 presets, input profiles and components. Updates check a mutation
 * against that snapshot, work out the value to store relative to the container's or the field's
 * default, write the file atomically and then read it again to verify the result. Both public
 * calls run on the IO dispatcher.
 */
package com.caltania.winns.config

import android.content.Context
import com.caltania.box64.Box64PresetManager
import com.caltania.container.ContainerManager
import com.caltania.container.Shortcut
import com.caltania.container.ShortcutRuntimePolicy
import com.caltania.core.FileUtils
import com.caltania.inputcontrols.InputControlsManager
import com.caltania.winns.runtime.LocalRuntimeOverridePolicy
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigMutation
import dev.obnofen.core.domain.RuntimeConfigOption
import dev.obnofen.core.domain.RuntimeConfigReadResult
import dev.obnofen.core.domain.RuntimeConfigWriteResult
import dev.obnofen.core.model.GameId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CaltaniaShortcutConfigPort(
    context: Context,
    private val targetIdForGame: (GameId) -> String?,
) {
    private val appContext = context.applicationContext

    suspend fun read(gameId: GameId): RuntimeConfigReadResult = withContext(Dispatchers.IO) { readShortcut(gameId) }

    suspend fun update(gameId: GameId, mutation: RuntimeConfigMutation): RuntimeConfigWriteResult = withContext(Dispatchers.IO) {
        val shortcut = resolveShortcut(gameId) ?: return@withContext RuntimeConfigWriteResult.Rejected("所选快捷方式已不存在")
        val original = FileUtils.readString(shortcut.file).orEmpty()
        val overrides = CaltaniaConfigDocumentEditor.readDesktopExtraData(original)
        val before = shortcut.toSnapshot(
            overrides,
            box64Options(),
            inputProfileOptions(),
            componentCatalog(),
            appContext,
        )
        // A null entry means the snapshot does not expose this field for the shortcut, so it
        // cannot be edited.
        val current = before.entry(mutation.field) ?: return@withContext RuntimeConfigWriteResult.Rejected("该设置暂不可编辑")
        // These two fields are always rejected here, even when the snapshot has an entry for them.
        if (mutation.field == RuntimeConfigField.RUNTIME_FAMILY || mutation.field == RuntimeConfigField.WINE_VERSION) {
            return@withContext RuntimeConfigWriteResult.Rejected("运行架构和 Wine ABI 不能覆盖当前 Prefix；请通过‘运行容器’选择独立的 FEX/Box64 容器")
        }
        val resolved = current.resolveMutation(mutation)
        if (resolved.error != null) return@withContext RuntimeConfigWriteResult.Rejected(resolved.error)
        val raw = resolved.value ?: error("Required value was null.")
        val storedRaw = toStoredValue(mutation.field, raw)
        val frameRateNeedsLegacyMigration = mutation.field == RuntimeConfigField.FRAME_RATE_LIMIT && !overrides.hasCanonicalFrameRateLimit()
        // Both sides are compared in stored form, so equal values skip the write. A frame rate
        // limit not yet saved under its canonical key is still written, which moves it to that
        // key.
        if (toStoredValue(mutation.field, current.value) == storedRaw && !frameRateNeedsLegacyMigration) return@withContext RuntimeConfigWriteResult.Updated(before)

        val container = shortcut.container
        val containerValue = container.inheritedValueOf(mutation.field)
        val defaultValue = mutation.field.shortcutDefaultValue
        // Frame rate is always stored as given. Other fields are dropped (null) when they equal
        // the container's inherited value, or else the field default, or else when blank. For
        // example, picking the value the container already uses gives null.
        val overrideValue = when {
            mutation.field == RuntimeConfigField.FRAME_RATE_LIMIT -> storedRaw
            containerValue != null -> storedRaw.takeIf { it != containerValue }
            defaultValue != null -> storedRaw.takeIf { it != defaultValue }
            else -> storedRaw.takeIf(String::isNotBlank)
        }
        val renderOnlyPreset = mutation.field == RuntimeConfigField.DX_WRAPPER || mutation.field == RuntimeConfigField.GRAPHICS_DRIVER
        val updates = documentUpdates(mutation.field, overrideValue, null, renderOnlyPreset).toMutableMap()
        // Fields that the policy marks as profile-owned also set this marker to "1" in the same
        // write.
        if (LocalRuntimeOverridePolicy.isProfileOwned(mutation.field)) updates["winnsLocalRuntimeOverride"] = "1"
        // A shortcut without an explicit frame rate limit gets its effective
        // limit written together with a DX wrapper change.
        if (mutation.field == RuntimeConfigField.DX_WRAPPER && !overrides.hasCanonicalFrameRateLimit()) {
            updates[RuntimeConfigField.FRAME_RATE_LIMIT.documentKey] = ShortcutRuntimePolicy.getFrameRateLimit(shortcut)
        }

        val edited = CaltaniaConfigDocumentEditor.updateDesktopExtraData(original, updates)
        // When the write fails, the method returns Rejected and skips the verification read.
        if (!shortcut.file.writeAtomically(edited)) return@withContext RuntimeConfigWriteResult.Rejected("无法写入快捷方式配置")
        // The file is read again from disk and the result is checked against the option form of
        // the stored value. If the shortcut can no longer be found, the read's reason is returned
        // as a rejection.
        when (val after = readShortcut(gameId)) {
            is RuntimeConfigReadResult.Ready -> after.snapshot.verifyWrite(mutation, toOptionValue(mutation.field, storedRaw))
            is RuntimeConfigReadResult.Unavailable -> RuntimeConfigWriteResult.Rejected(after.reason)
        }
    }

    private fun readShortcut(gameId: GameId): RuntimeConfigReadResult {
        val shortcut = resolveShortcut(gameId) ?: return RuntimeConfigReadResult.Unavailable("所选快捷方式已不存在")
        val overrides = CaltaniaConfigDocumentEditor.readDesktopExtraData(FileUtils.readString(shortcut.file).orEmpty())
        return RuntimeConfigReadResult.Ready(
            shortcut.toSnapshot(overrides, box64Options(), inputProfileOptions(), componentCatalog(), appContext),
        )
    }

    private fun resolveShortcut(gameId: GameId): Shortcut? {
        // Target ids have the form `shortcut:<containerId>:<fileName>`.
        val targetId = targetIdForGame(gameId) ?: return null
        if (!targetId.startsWith("shortcut:")) return null
        val identity = targetId.removePrefix("shortcut:")
        val separator = identity.indexOf(':')
        // A missing separator or an empty container id yields null. The split is at the first ':',
        // so "shortcut:3:a:b" gives container 3 and file "a:b".
        if (separator <= 0) return null
        // A container id that is not a number also yields null.
        val containerId = identity.substring(0, separator).toIntOrNull() ?: return null
        val shortcutName = identity.substring(separator + 1)
        // All shortcuts are loaded on every call. Directories are skipped, and the first match on
        // container id and file name wins.
        return ContainerManager(appContext).loadShortcuts(null)
            .firstOrNull { !it.file.isDirectory && it.container.id == containerId && it.file.name == shortcutName }
    }

    private fun box64Options(): List<RuntimeConfigOption> = Box64PresetManager.getPresets(appContext)
        .map { RuntimeConfigOption(it.id, it.name) }

    private fun inputProfileOptions(): List<RuntimeConfigOption> = buildList {
        // "0" is put first as the choice that selects no input profile.
        add(RuntimeConfigOption("0", "无"))
        InputControlsManager(appContext).getProfiles(true).forEach { add(RuntimeConfigOption(it.id.toString(), it.name)) }
    }

    private fun componentCatalog(): RuntimeComponentCatalog = RuntimeComponentCatalog.from(appContext)
}
