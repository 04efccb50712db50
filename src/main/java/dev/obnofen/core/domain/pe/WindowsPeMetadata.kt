package dev.obnofen.core.domain.pe

/**
 * Structured metadata extracted from a Windows Portable Executable (PE) file.
 * This is purely informational and does not perform any execution.
 */
data class WindowsPeMetadata(
    val productName: String?,
    private val fileDescription: String?,
    val companyName: String?,
    val originalFilename: String?,
    val isInstaller: Boolean,
    val installerType: InstallerType,
    val is64Bit: Boolean
)
