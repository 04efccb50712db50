/*
 * Holds one run profile's launch settings and rejects inconsistent values at construction: a blank
 * Wine version or sync mode, a negative CPU mask, non-positive video memory, or protected
 * environment names all throw IllegalArgumentException.
 */
package dev.obnofen.core.domain.catalog

data class RunProfileConfiguration(
    val runtimeFamily: RuntimeFamily,
    val hostAbi: HostAbi,
    val wineAbi: WineAbi,
    val guestMachine: GuestMachine,
    val containerVariant: String?,
    val emulator: String?,
    val box64Version: String?,
    val box64Preset: String?,
    val fexVersion: String?,
    val fexPreset: String?,
    val tsoEnabled: Boolean?,
    val x87ReducedPrecision: Boolean?,
    val wineVersion: String,
    val graphicsDriver: String?,
    val graphicsDriverVersion: String?,
    val dxWrapper: String?,
    val dxvkVersion: String?,
    val vkd3dVersion: String?,
    val audioDriver: String?,
    val syncMode: String,
    val cpuAffinityMask: Long,
    val resolution: RunProfileResolution,
    val videoMemoryMb: Int?,
    val dllOverrides: Map<String, String>,
    val environmentVariables: Map<String, String>,
) {
    init {
        // Only the BOX64_WINE family must carry a non-blank Box64 preset; other families may leave
        // it null.
        if (runtimeFamily == RuntimeFamily.BOX64_WINE) {
            require(box64Preset != null && box64Preset.isNotBlank())
        }
        require(wineVersion.isNotBlank())
        require(syncMode.isNotBlank())
        require(cpuAffinityMask >= 0L)
        if (videoMemoryMb != null) {
            require(videoMemoryMb > 0)
        }
        // The policy trims and uppercases each key, so a key like " path " is also rejected.
        require(environmentVariables.keys.none { RunProfileEnvironmentPolicy.isProtected(it) })
    }
}
