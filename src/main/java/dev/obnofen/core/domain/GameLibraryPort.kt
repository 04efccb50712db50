/*
 * Declares the library port for observing snapshots, executing commands and refreshing. It also
 * provides builders that turn a Steam app id or a local external id into a canonical game
 * identity. Each builder validates its input first and returns null if validation fails or if
 * building the identity throws.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.model.GameId
import kotlinx.coroutines.flow.Flow

interface GameLibraryPort {
    fun observeLibrary(): Flow<GameLibrarySnapshot>
    suspend fun execute(command: GameLibraryCommand)
    suspend fun refresh()
}

private val STEAM_APP_ID_PATTERN: Regex = Regex(pattern = "[1-9][0-9]{0,9}")

internal val LOCAL_EXTERNAL_ID_PATTERN: Regex = Regex(pattern = "[a-zA-Z0-9_.-]{1,64}")

fun steamLibraryGameIdentity(appId: String): LibraryGameIdentity? {
    if (!appId.isValidSteamAppId()) return null
    // runCatching turns any exception thrown while building the GameId or the identity into null.
    return runCatching {
        LibraryGameIdentity(
            canonicalGameId = GameId("winns.game.steam.$appId"),
            provider = LibraryGameIdentityProvider.STEAM,
            externalId = appId,
        )
    }.getOrNull()
}

fun localLibraryGameIdentity(externalId: String): LibraryGameIdentity? {
    // Lowercasing before matching maps ids that differ only in case to one canonical id, so Foo
    // and foo both give winns.game.local.foo.
    val normalizedExternalId = externalId.lowercase()
    if (!LOCAL_EXTERNAL_ID_PATTERN.matches(normalizedExternalId)) return null
    return runCatching {
        LibraryGameIdentity(
            canonicalGameId = GameId("winns.game.local.$normalizedExternalId"),
            provider = LibraryGameIdentityProvider.LOCAL,
            externalId = normalizedExternalId,
        )
    }.getOrNull()
}

// Steam app ids must fit in an unsigned 32-bit range.
internal fun String.isValidSteamAppId(): Boolean {
    if (!STEAM_APP_ID_PATTERN.matches(this)) return false
    // The pattern forbids a leading zero but allows ten digits, which can exceed the range. For
    // example, 9999999999 parses but fails the bound check.
    val parsedValue = toLongOrNull() ?: return false
    return parsedValue in 1L..UInt.MAX_VALUE.toLong()
}
