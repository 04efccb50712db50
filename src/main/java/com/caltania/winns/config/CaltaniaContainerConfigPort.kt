/*
 * Reads and edits one container's runtime settings on the IO dispatcher, returning typed results
 * instead of throwing. Both paths look up the container again on each call and build a snapshot
 * from the Box64 presets and the component catalog. An update validates the mutation against that
 * snapshot and skips unchanged values. It then edits the container's JSON config text, writes it
 * atomically and rereads the container to check that the value stuck.
 */
package com.caltania.winns.config

import android.content.Context
import com.caltania.box64.Box64PresetManager
import com.caltania.container.ContainerManager
import com.caltania.core.FileUtils
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigOption
import dev.obnofen.core.domain.RuntimeConfigMutation
import dev.obnofen.core.domain.RuntimeConfigReadResult
import dev.obnofen.core.domain.RuntimeConfigTargetKind
import dev.obnofen.core.domain.RuntimeConfigWriteResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CaltaniaContainerConfigPort(
    context: Context,
) {
    /**
     * Only the application context is kept, so the port does not hold onto the caller's context.
     */
    private val appContext = context.applicationContext

    suspend fun read(containerId: Int): RuntimeConfigReadResult = withContext(Dispatchers.IO) {
        readContainer(containerId)
    }

    suspend fun update(
        containerId: Int,
        mutation: RuntimeConfigMutation,
    ): RuntimeConfigWriteResult = withContext(Dispatchers.IO) {
        val container = ContainerManager(appContext).getContainerById(containerId)
            ?: return@withContext RuntimeConfigWriteResult.Rejected("所选容器已不存在")
        val before = container.toSnapshot(
            RuntimeConfigTargetKind.CONTAINER,
            box64Options(),
            emptyList(),
            componentCatalog(),
            appContext,
        )
        val entry = before.entry(mutation.field)
            ?: return@withContext RuntimeConfigWriteResult.Rejected("该设置不属于容器配置")
        // This check runs after the entry lookup, so a field missing from the snapshot gets the
        // "not a container setting" rejection first.
        if (mutation.field == RuntimeConfigField.RUNTIME_FAMILY ||
            mutation.field == RuntimeConfigField.WINE_VERSION
        ) {
            return@withContext RuntimeConfigWriteResult.Rejected(
                "运行架构和 Wine ABI 不能在现有 Prefix 上直接改写；请在游戏详情中选择已校验的独立容器",
            )
        }

        val requested = entry.resolveMutation(mutation)
        requested.error?.let {
            return@withContext RuntimeConfigWriteResult.Rejected(it)
        }
        val value = checkNotNull(requested.value)
        val storedValue = toStoredValue(mutation.field, value)
        // Both sides are compared in stored form, so an equivalent value causes no write and
        // returns the unchanged snapshot.
        if (toStoredValue(mutation.field, entry.value) == storedValue) {
            return@withContext RuntimeConfigWriteResult.Updated(before)
        }

        // Changing the graphics driver or DX wrapper passes an empty string and true to
        // documentUpdates. Every other field passes null and false.
        val replaceGraphicsDriverArtifacts = mutation.field == RuntimeConfigField.GRAPHICS_DRIVER ||
            mutation.field == RuntimeConfigField.DX_WRAPPER
        val updates = documentUpdates(
            mutation.field,
            storedValue,
            if (replaceGraphicsDriverArtifacts) "" else null,
            replaceGraphicsDriverArtifacts,
        )
        val current = FileUtils.readString(container.configFile)
        val updated = runCatching {
            // The `!!` sits inside runCatching, so a config file that cannot be read is rejected
            // the same way as unparsable JSON.
            CaltaniaConfigDocumentEditor.updateContainerJson(current!!, updates)
        }.getOrElse {
            return@withContext RuntimeConfigWriteResult.Rejected("容器配置文件无法解析，已拒绝覆盖")
        }
        // If the write fails, the result is a rejection and the file's contents are not reread.
        if (!container.configFile.writeAtomically(updated)) {
            return@withContext RuntimeConfigWriteResult.Rejected("无法写入容器配置")
        }

        // The container is read again from disk and checked against the option form of the stored
        // value. If the container vanished after the write, the read's reason becomes the
        // rejection.
        when (val reread = readContainer(containerId)) {
            is RuntimeConfigReadResult.Ready -> reread.snapshot.verifyWrite(
                mutation,
                toOptionValue(mutation.field, storedValue),
            )
            is RuntimeConfigReadResult.Unavailable -> RuntimeConfigWriteResult.Rejected(reread.reason)
        }
    }

    private fun readContainer(containerId: Int): RuntimeConfigReadResult {
        val container = ContainerManager(appContext).getContainerById(containerId)
            ?: return RuntimeConfigReadResult.Unavailable("所选容器已不存在")
        return RuntimeConfigReadResult.Ready(
            container.toSnapshot(
                RuntimeConfigTargetKind.CONTAINER,
                box64Options(),
                emptyList(),
                componentCatalog(),
                appContext,
            ),
        )
    }

    /**
     * Presets are reloaded on every snapshot, and each becomes an option keyed by its id and
     * labelled with its name.
     */
    private fun box64Options(): List<RuntimeConfigOption> = Box64PresetManager.getPresets(appContext)
        .map { preset -> RuntimeConfigOption(preset.id, preset.name) }

    private fun componentCatalog(): RuntimeComponentCatalog =
        RuntimeComponentCatalog.from(appContext)
}
