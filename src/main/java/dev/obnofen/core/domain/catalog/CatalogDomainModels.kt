/*
 * Turns a catalog entry into a library game identity, or null. Steam entries are rebuilt from
 * their external id, and local entries from the external id or the game id. Each result is kept
 * only if its canonical id equals the entry's gameId.
 */
package dev.obnofen.core.domain.catalog

import dev.obnofen.core.domain.LibraryGameIdentity
import dev.obnofen.core.domain.localLibraryGameIdentity
import dev.obnofen.core.domain.steamLibraryGameIdentity

fun CatalogGameEntry.toLibraryGameIdentityOrNull(): LibraryGameIdentity? {
    return when {
        source.equals("STEAM", ignoreCase = true) -> {
            steamLibraryGameIdentity(sourceExternalId)
                ?.takeIf { identity -> identity.canonicalGameId.value == gameId }
        }

        // The local branch is chosen by a LOCAL or WINNS source, or by a gameId carrying the local
        // prefix, even when the source is something else.
        source.equals("LOCAL", ignoreCase = true) ||
            source.equals("WINNS", ignoreCase = true) ||
            gameId.startsWith("winns.game.local.") -> {
            // The prefix is stripped, and a blank result falls back to gameId. For example, an
            // empty sourceExternalId with gameId "winns.game.local.abc" yields "abc".
            val localGameId = sourceExternalId
                .removePrefix("winns.game.local.")
                .ifBlank { gameId.removePrefix("winns.game.local.") }
            localLibraryGameIdentity(localGameId)
                ?.takeIf { identity -> identity.canonicalGameId.value == gameId }
        }

        else -> null
    }
}
