package com.caltania.winns.library

import android.util.Log
import com.caltania.winns.runtime.GameContainerLaunchBinding
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeLaunchResult
import com.caltania.winns.runtime.RuntimeLibraryGameIdentityResolution
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.CaltaniaGameContainerBindingPort
import com.caltania.winns.runtime.CaltaniaShortcutGameIdentityMigrator
import com.caltania.winns.runtime.toGameId
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.catalog.CatalogRunProfileRepository
import dev.obnofen.core.model.GameId
import kotlinx.coroutines.flow.first

class CaltaniaGameLibraryPort(
    private val runtimeEngine: RuntimeEngine,
    private val catalog: CatalogRepository,
    private val identityMigrator: CaltaniaShortcutGameIdentityMigrator,
    internal val containerBindings: CaltaniaGameContainerBindingPort,
    private val runProfiles: CatalogRunProfileRepository?,
) : GameLibraryPort {
    /**
     * Read without a lock in launchTarget, so the map is swapped as a whole rather than edited in
     * place.
     */
    @Volatile private var gameIdsByTargetId: Map<String, GameId> = emptyMap()

    private companion object

    suspend fun launchTarget(targetId: String): RuntimeLaunchResult {
        // Only targets with a known logical game id go through container binding; the others
        // launch under their own id.
        val logicalGameId = gameIdsByTargetId[targetId]
        // 容器绑定接入：查找游戏到容器的映射，将 targetId 替换为容器 targetId
        val effectiveTargetId = if (logicalGameId != null) {
            when (val binding = containerBindings.resolveForLaunch(logicalGameId, targetId)) {
                is GameContainerLaunchBinding.Explicit -> {
                    // 验证容器 targetId 在当前 snapshot 中存在
                    val snapshotTargets = runtimeEngine.snapshot().targets
                    // A bound container that is missing from the current snapshot is ignored, and
                    // the original targetId is used instead.
                    val containerExists = snapshotTargets.any { target -> target.id == binding.targetId }
                    if (containerExists) {
                        binding.targetId
                    } else {
                        targetId // 容器设备不可用，降级到直接启动
                    }
                }
                is GameContainerLaunchBinding.Rejected -> {
                    Log.w("WinNsLaunch", "Container binding rejected: ${binding.reason}, falling back to target launch")
                    targetId
                }
                is GameContainerLaunchBinding.Automatic -> targetId
            }
        } else {
            targetId
        }
        // 在当前 snapshot 中查找目标：ID 完全相同，或两者都是快捷方式且最后一个 ':' 之后的部分相同
        val target = runtimeEngine.snapshot().targets.find { target ->
            target.id == effectiveTargetId ||
                (target.id.startsWith("shortcut:") && effectiveTargetId.startsWith("shortcut:") &&
                    target.id.substringAfterLast(':') == effectiveTargetId.substringAfterLast(':'))
        }
        // The match can be a shortcut whose prefix differs but whose text after the last ':' is
        // the same, for example "shortcut:a:x" and "shortcut:b:x". That is why target.id and
        // effectiveTargetId are recorded separately.
        if (target == null) {
            return RuntimeLaunchResult.Rejected("所选游戏未找到，请检查快捷方式")
        }

        // 非游戏目标直接走原有启动管线
        if (target.kind != RuntimeTargetKind.GAME) {
            val result = runtimeEngine.launch(effectiveTargetId)
            if (result is RuntimeLaunchResult.Dispatched) {
                // Last-played is recorded and the snapshot republished only when the launch was
                // dispatched, and the same holds on every path below.
                recordLastPlayed(target.id, effectiveTargetId)
                publishRuntimeSnapshot()
            }
            return result
        }

        // A failing catalog read counts as an empty catalog, so identity migration still runs.
        val gameCatalog = try {
            catalog.observeCatalogEntries().first()
        } catch (cause: Throwable) {
            emptyList()
        }
        val resolution = identityMigrator.migrate(target, gameCatalog)

        // 身份未绑定或不可用 → 回退到直接启动
        if (resolution !is RuntimeLibraryGameIdentityResolution.Bound) {
            val result = runtimeEngine.launch(effectiveTargetId)
            if (result is RuntimeLaunchResult.Dispatched) {
                recordLastPlayed(target.id, effectiveTargetId, logicalGameId?.value.orEmpty(), target.toGameId())
                publishRuntimeSnapshot()
            }
            return result
        }

        val canonicalGameId = resolution.identity.canonicalGameId
        val candidates = try {
            // With no profile repository or a failing lookup, candidates is empty, which leads to
            // a direct launch.
            runProfiles?.getRunProfiles(canonicalGameId).orEmpty()
        } catch (cause: Throwable) {
            emptyList()
        }

        // 无运行配置 → 回退
        if (candidates.isEmpty()) {
            val result = runtimeEngine.launch(effectiveTargetId)
            if (result is RuntimeLaunchResult.Dispatched) {
                recordLastPlayed(target.id, effectiveTargetId, logicalGameId?.value.orEmpty(), target.toGameId())
                publishRuntimeSnapshot()
            }
            return result
        }

        // 正常路径：按运行配置预配并启动游戏
        val provisionResult = runtimeEngine.provisionAndLaunchGame(effectiveTargetId, canonicalGameId, candidates)

        // 预配被拒绝 → 回退到直接启动
        if (provisionResult is RuntimeLaunchResult.Rejected) {
            // Only Rejected falls back to a direct launch. Any other non-dispatched result is
            // returned unchanged.
            Log.w("WinNsLaunch", "Provisioning rejected: ${provisionResult.reason}, falling back to direct launch")
            val fallbackResult = runtimeEngine.launch(effectiveTargetId)
            if (fallbackResult is RuntimeLaunchResult.Dispatched) {
                recordLastPlayed(target.id, effectiveTargetId, logicalGameId?.value.orEmpty(), target.toGameId())
                publishRuntimeSnapshot()
            }
            return fallbackResult
        }

        if (provisionResult is RuntimeLaunchResult.Dispatched) {
            recordLastPlayed(target.id, effectiveTargetId, logicalGameId?.value.orEmpty(), target.toGameId())
            publishRuntimeSnapshot()
        }
        return provisionResult
    }
}
