/*
 * Holds a canonical game id, its save compatibility group and an optional catalog identity, and
 * validates them once at construction. The catalog identity defaults to one derived from the id's
 * steam or local prefix, and to null for any other id. Equality, hashing and the text form all use
 * all three fields.
 */
package com.caltania.winns.runtime

import dev.obnofen.core.domain.LibraryGameIdentity
import dev.obnofen.core.domain.localLibraryGameIdentity
import dev.obnofen.core.domain.steamLibraryGameIdentity
import dev.obnofen.core.model.GameId

// Not a data class: no copy or component methods.
class RuntimeCanonicalGameIdentity(
    val gameId: GameId,
    val compatibilityGroup: String,
    val catalogIdentity: LibraryGameIdentity? = libraryIdentityFromCanonical(gameId),
) {
    init {
        require(COMPATIBILITY_GROUP_PATTERN.matches(compatibilityGroup)) {
            "Save compatibility group is not a canonical stable identifier"
        }
        catalogIdentity?.let {
            // An explicit catalog identity must name the same game id; a null identity skips this
            // check.
            require(it.canonicalGameId == gameId) {
                "Catalog identity does not match the canonical game id"
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RuntimeCanonicalGameIdentity) return false
        return gameId == other.gameId &&
            compatibilityGroup == other.compatibilityGroup &&
            catalogIdentity == other.catalogIdentity
    }

    override fun hashCode(): Int =
        (gameId.hashCode() * 31 + compatibilityGroup.hashCode()) * 31 + (catalogIdentity?.hashCode() ?: 0)

    override fun toString(): String =
        "RuntimeCanonicalGameIdentity(gameId=$gameId, compatibilityGroup=$compatibilityGroup, catalogIdentity=$catalogIdentity)"
}

/**
 * A lowercase letter or digit, then 7 to 127 characters of lowercase letters, digits, dot,
 * underscore or hyphen, giving 8 to 128 characters in all, so "save-01", with 7, fails.
 */
private val COMPATIBILITY_GROUP_PATTERN = Regex("[a-z0-9][a-z0-9._-]{7,127}")

internal fun libraryIdentityFromCanonical(id: GameId): LibraryGameIdentity? = when {
    // For example, "winns.game.steam.440" yields a steam identity built from "440".
    id.value.startsWith("winns.game.steam.") -> steamLibraryGameIdentity(id.value.removePrefix("winns.game.steam."))
    id.value.startsWith("winns.game.local.") -> localLibraryGameIdentity(id.value.removePrefix("winns.game.local."))
    else -> null
}
