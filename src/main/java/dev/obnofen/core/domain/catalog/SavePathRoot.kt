package dev.obnofen.core.domain.catalog

/**
 * Closed vocabulary for save-location resolution.
 *
 * These values identify an abstract origin only.
 */
enum class SavePathRoot {
    GAME_INSTALL_DIR,
    WIN_USER_PROFILE,
    WIN_DOCUMENTS,
    WIN_APP_DATA,
    WIN_LOCAL_APP_DATA,
    WIN_LOCAL_APP_DATA_LOW,
    WIN_SAVED_GAMES,
    WIN_PUBLIC,
    WIN_PROGRAM_DATA,
    STEAM_USER_DATA,
    REGISTRY_CURRENT_USER,
    REGISTRY_LOCAL_MACHINE,
    /**
     * UNKNOWN is a member, so an exhaustive when needs a branch for it.
     */
    UNKNOWN,
}
