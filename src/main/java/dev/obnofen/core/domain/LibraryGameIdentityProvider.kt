/*
 * Lists the two sources an identity's external id can come from.
 */
package dev.obnofen.core.domain

enum class LibraryGameIdentityProvider {
    STEAM,
    LOCAL,
}
