/*
 * Describes the hardware a profile requires; minimumRamBytes may be zero, but construction rejects
 * negative values.
 */
package dev.obnofen.core.domain.catalog

data class RunProfileTarget(
    val gpuFamily: String?,
    val soc: String?,
    val minimumVulkanVersion: RunProfileVulkanVersion,
    val minimumRamBytes: Long,
) {
    init {
        require(minimumRamBytes >= 0L)
    }
}
