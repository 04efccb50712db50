/*
 * Checks the factories that turn an external game id into a LibraryGameIdentity, and the
 * constructor rule that ties the canonical id to the provider. A factory returns null for input it
 * refuses instead of throwing. The constructor throws IllegalArgumentException when the id and
 * provider disagree.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.model.GameId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class LibraryGameIdentityTest {
    @Test
    fun steamIdentityDerivesTheCanonicalIdFromTheAppId() {
        // The canonical id is a provider-specific prefix followed by the external id, so "570"
        // becomes "winns.game.steam.570".
        val identity = steamLibraryGameIdentity("570")!!
        assertEquals(GameId("winns.game.steam.570"), identity.canonicalGameId)
        assertEquals(LibraryGameIdentityProvider.STEAM, identity.provider)
        // The largest unsigned 32-bit app id is still valid.
        assertEquals("4294967295", steamLibraryGameIdentity("4294967295")!!.externalId)
    }

    @Test
    fun steamIdentityRejectsLeadingZerosOverflowAndNonDigits() {
        // Only canonical decimal forms pass. A leading zero, zero itself, the value one above
        // 4294967295, a letter and the empty string each give null.
        assertNull(steamLibraryGameIdentity("0570"))
        assertNull(steamLibraryGameIdentity("0"))
        assertNull(steamLibraryGameIdentity("4294967296"))
        assertNull(steamLibraryGameIdentity("57a"))
        assertNull(steamLibraryGameIdentity(""))
    }

    @Test
    fun localIdentityLowercasesTheExternalId() {
        // Mixed-case input is accepted and lowered, and the underscore and hyphen are kept.
        val identity = localLibraryGameIdentity("Space_Game-2")!!
        assertEquals("space_game-2", identity.externalId)
        assertEquals(GameId("winns.game.local.space_game-2"), identity.canonicalGameId)
    }

    @Test
    fun localIdentityRejectsCharactersOutsideItsAlphabetAndOverlongIds() {
        // A space, a slash or a 65-character id is refused by the local alphabet and length rules
        // themselves.
        assertNull(localLibraryGameIdentity("space game"))
        assertNull(localLibraryGameIdentity("a/b"))
        assertNull(localLibraryGameIdentity("x".repeat(65)))
        // "winns.game.local." plus 64 characters exceeds GameId's 64-character limit.
        assertNull(localLibraryGameIdentity("x".repeat(64)))
    }

    @Test
    fun identityRefusesACanonicalIdThatDisagreesWithItsProvider() {
        assertThrows(IllegalArgumentException::class.java) {
            // The canonical id's suffix (571) disagrees with the external id (570).
            LibraryGameIdentity(GameId("winns.game.steam.571"), LibraryGameIdentityProvider.STEAM, "570")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // The prefix names the steam provider while the identity claims LOCAL.
            LibraryGameIdentity(GameId("winns.game.steam.570"), LibraryGameIdentityProvider.LOCAL, "570")
        }
    }
}
