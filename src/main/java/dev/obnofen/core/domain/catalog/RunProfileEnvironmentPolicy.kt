/*
 * Decides which environment variable names a run profile may not set, and filters a map down to
 * the allowed ones; both paths trim and uppercase names before matching.
 */
package dev.obnofen.core.domain.catalog

/** Environment variable names that a run profile is not allowed to set. */
object RunProfileEnvironmentPolicy {
    private val protectedNames = setOf(
        "ANDROID_DATA",
        "ANDROID_ROOT",
        "BOX64_LD_LIBRARY_PATH",
        "BOX64_PATH",
        "BOX86_LD_LIBRARY_PATH",
        "BOX86_PATH",
        "GALLIUM_DRIVER",
        "HODLL",
        "IFS",
        "LD_LIBRARY_PATH",
        "LD_PRELOAD",
        "LIBGL_DRIVERS_PATH",
        "MESA_LOADER_DRIVER_OVERRIDE",
        "PATH",
        "SHELL",
        "VK_DRIVER_FILES",
        "VK_ICD_FILENAMES",
        "WINEPREFIX",
    )

    fun isProtected(name: String): Boolean {
        val normalized = name.trim().uppercase()
        // Any name with the FEX_ prefix is also protected: "fex_tso" becomes "FEX_TSO" and
        // matches.
        return normalized in protectedNames || normalized.startsWith("FEX_")
    }

    fun sanitize(environmentVariables: Map<String, String>): Map<String, String> {
        return environmentVariables
            .asSequence()
            .map { it.key.trim() to it.value }
            .filter { (name, _) ->
                name.isNotEmpty() && !name.contains('=') && !name.contains('\u0000')
            }
            .filterNot { (name, _) -> isProtected(name) }
            .associate { it }
    }
}
