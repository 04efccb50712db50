/*
 * These are the areas a grant can cover; FILESYSTEM grants also need app-private isolation.
 */
package dev.obnofen.data.save.authorization

enum class SaveAuthorizationScope {
    FILESYSTEM,
    STEAM_USER_DATA,
    REGISTRY,
    UNKNOWN,
}
