/*
 * Assembles the Wine command line and environment for launching a guest executable under FEX with
 * ARM64EC. create copies the base environment without its BOX64_ keys, then layers fixed and
 * container-derived settings over it. It also points LD_LIBRARY_PATH at the path from
 * buildGuestLibraryPath. The shorter create overload forwards the container's own preset.
 */
package com.caltania.winns.runtime.fex

import com.caltania.container.Container
import com.caltania.core.EnvVars
import java.io.File

/**
 * 显式描述 Caltania/Wine 的 FEX + ARM64EC 启动契约。
 */
data class FexArm64EcLaunchPlan(
    val launchCommand: String,
    val environmentVariables: Map<String, String>,
    private val guestLibraryPath: String,
    private val workingDirectory: File,
) {
    companion object {
        /**
         * 锁定 launch command 的 wine binary。
         *
         * 优先使用 `wine64`；仅在 `wine64` 缺失时回退到 `wine`。
         */
        fun buildLaunchCommand(rootDir: File, winePath: String, guestExecutable: String): String {
            // Paths are joined by plain concatenation, so winePath needs its leading slash. For
            // example, root /r with winePath /opt/wine gives /r/opt/wine/bin/wine64.
            val wineBin = "${rootDir}${winePath}/bin/wine64"
            val effectiveWine = if (File(wineBin).exists()) wineBin else "${rootDir}${winePath}/bin/wine"
            // Only one leading wine prefix is stripped. "wine64 game.exe" becomes "game.exe", so
            // the chosen binary does not appear twice.
            val normalizedGuest = when {
                guestExecutable.startsWith("wine64 ") -> guestExecutable.removePrefix("wine64 ")
                guestExecutable.startsWith("wine ") -> guestExecutable.removePrefix("wine ")
                else -> guestExecutable
            }
            return "$effectiveWine $normalizedGuest"
        }

        /**
         * 构建 guest 侧共享库路径。
         *
         * 默认的 `/opt/wine` 路径追加在末尾。
         */
        fun buildGuestLibraryPath(rootDir: File, winePath: String): String {
            val prefix = rootDir.path
            val paths = mutableListOf(
                "$prefix$winePath/lib/wine/aarch64-unix",
                "$prefix$winePath/lib",
                "$prefix$winePath/lib64",
            )
            // The defaults are skipped when winePath is already /opt/wine, which gives three
            // entries instead of five. The custom entries always stay first in search order.
            val defaultWineAarch64UnixLib = "$prefix/opt/wine/lib/wine/aarch64-unix"
            if (!paths.contains(defaultWineAarch64UnixLib)) {
                paths.add(defaultWineAarch64UnixLib)
            }
            val defaultWineLib = "$prefix/opt/wine/lib"
            if (!paths.contains(defaultWineLib)) {
                paths.add(defaultWineLib)
            }
            return paths.joinToString(":")
        }

        fun create(
            rootDir: File,
            winePath: String,
            guestExecutable: String,
            fexPreset: String?,
            baseEnvVars: EnvVars?,
            container: Container?,
        ): FexArm64EcLaunchPlan {
            val env = linkedMapOf<String, String>()
            // BOX64_ keys are dropped regardless of case, and every other base variable is copied.
            baseEnvVars?.iterator()?.forEach { key ->
                if (!key.startsWith("BOX64_", ignoreCase = true)) {
                    env[key] = baseEnvVars.get(key)
                }
            }

            // HODLL is always overwritten, while PULSE_SERVER keeps any value from the base
            // environment.
            env["HODLL"] = "libwow64fex.dll"
            if (!env.containsKey("PULSE_SERVER")) {
                env["PULSE_SERVER"] = "127.0.0.1:4713"
            }

            // An explicit preset wins over the container's preset. A blank result leaves
            // FEX_PRESET unset.
            val effectiveFexPreset = fexPreset ?: container?.fexPreset
            if (!effectiveFexPreset.isNullOrBlank()) {
                env["FEX_PRESET"] = effectiveFexPreset
            }

            val dxWrapper = container?.getDXWrapper()
            if (dxWrapper?.contains("dxvk", ignoreCase = true) == true) {
                val existingOverrides = env["WINEDLLOVERRIDES"]
                // Blank overrides are replaced. Overrides without "dxgi" get the list appended
                // after a semicolon, and any that already mention dxgi are kept as they are.
                env["WINEDLLOVERRIDES"] = when {
                    existingOverrides.isNullOrBlank() ->
                        "d3d9,d3d10core,d3d11,dxgi=n,b"
                    !existingOverrides.contains("dxgi") ->
                        "$existingOverrides;d3d9,d3d10core,d3d11,dxgi=n,b"
                    else -> existingOverrides
                }
            }

            // Only an absent value or exactly "-all" is replaced; any other base WINEDEBUG setting
            // is kept.
            if (env["WINEDEBUG"] == null || env["WINEDEBUG"] == "-all") {
                env["WINEDEBUG"] = "fixme-all,warn+all,err+all"
            }

            val guestLibraryPath = buildGuestLibraryPath(rootDir, winePath)
            // Any LD_LIBRARY_PATH from the base environment is discarded here.
            env["LD_LIBRARY_PATH"] = guestLibraryPath

            return FexArm64EcLaunchPlan(
                launchCommand = buildLaunchCommand(rootDir, winePath, guestExecutable),
                environmentVariables = env,
                guestLibraryPath = guestLibraryPath,
                workingDirectory = rootDir,
            )
        }

        fun create(
            rootDir: File,
            winePath: String,
            guestExecutable: String,
            container: Container?,
            baseEnvVars: EnvVars?,
        ): FexArm64EcLaunchPlan {
            return create(
                rootDir = rootDir,
                winePath = winePath,
                guestExecutable = guestExecutable,
                fexPreset = container?.fexPreset,
                baseEnvVars = baseEnvVars,
                container = container,
            )
        }
    }
}
