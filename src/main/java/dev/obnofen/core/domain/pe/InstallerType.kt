package dev.obnofen.core.domain.pe

/**
 * The type of installer wrapper detected in a Windows executable.
 */
enum class InstallerType {
    NONE,
    INNO_SETUP,
    NSIS,
    INSTALL_SHIELD,
    /**
     * GENERIC_INSTALLER comes from a "setup" file name without an Inno signature.
     */
    GENERIC_INSTALLER
}
