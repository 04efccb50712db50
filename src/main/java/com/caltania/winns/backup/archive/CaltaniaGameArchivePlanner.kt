/*
 * Turns a request's target id into a lazy archive plan, running on the IO dispatcher. Two cases
 * yield TARGET_REJECTED: the resolver rejects the id, or the resolved target's stable game id
 * differs from the request's. Otherwise buildLazyPlan gets the game root, the limits, the caller's
 * extra files and a supplier of the device's thermal status.
 */
package com.caltania.winns.backup.archive

import android.content.Context
import android.os.Build
import android.os.PowerManager

import dev.obnofen.core.backup.PortableRelativePath
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CaltaniaGameArchivePlanner(
    context: Context,
    private val limits: CaltaniaArchivePlanningLimits = CaltaniaArchivePlanningLimits(),
) {
    private val appContext = context.applicationContext
    /**
     * Built once from the application context, so it holds no Activity.
     */
    private val resolver = CaltaniaArchiveTargetResolver(appContext)

    internal suspend fun createLazy(
        request: CaltaniaGameArchivePlanRequest,
        taskStorageRoot: Path,
        extraFiles: (CaltaniaArchiveTarget) -> Map<String, String>,
    ): CaltaniaGameArchiveLazyPlanResult = withContext(Dispatchers.IO) {
        when (val resolved = resolver.resolveArchiveSource(request.targetId)) {
            is CaltaniaArchiveTargetResult.Rejected -> CaltaniaGameArchiveLazyPlanResult.Rejected(
                CaltaniaGameArchivePlanFailure.TARGET_REJECTED,
            )
            is CaltaniaArchiveTargetResult.Ready -> {
                if (!resolved.target.matchesStableGameId(request.gameId)) {
                    CaltaniaGameArchiveLazyPlanResult.Rejected(
                        CaltaniaGameArchivePlanFailure.TARGET_REJECTED,
                    )
                } else {
                    // extraFiles is called only after the target matches. Its keys are parsed into
                    // portable paths and its texts are encoded as UTF-8; if two keys parse to the
                    // same path, the later entry wins.
                    buildLazyPlan(
                        request = request,
                        root = resolved.target.gameRoot,
                        taskStorageRoot = taskStorageRoot,
                        limits = limits,
                        extraFiles = extraFiles(resolved.target).entries.associate { (path, text) ->
                            PortableRelativePath.parse(path) to text.toByteArray(Charsets.UTF_8)
                        },
                        thermalStatus = {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // If the service is missing or the query throws, the status falls
                                // back to THERMAL_STATUS_NONE.
                                runCatching {
                                    appContext.getSystemService(PowerManager::class.java)
                                        ?.currentThermalStatus ?: PowerManager.THERMAL_STATUS_NONE
                                }.getOrDefault(PowerManager.THERMAL_STATUS_NONE)
                            } else {
                                // currentThermalStatus needs API 29, so older devices report no
                                // throttling.
                                PowerManager.THERMAL_STATUS_NONE
                            }
                        },
                    )
                }
            }
        }
    }
}
