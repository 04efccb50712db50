/*
 * Pins the validation rules of GameId, GameGroupId and ArtifactId. An accepted value comes back
 * unchanged from value. A rejected one throws IllegalArgumentException when the object is
 * constructed.
 */
package dev.obnofen.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class IdValidationTest {
    @Test
    fun gameIdAcceptsLowercaseCanonicalIdsOfEightToSixtyFourCharacters() {
        assertEquals("winns.game.steam.570", GameId("winns.game.steam.570").value)
        assertEquals("abcdefgh", GameId("abcdefgh").value)
        assertEquals(64, GameId("a".repeat(64)).value.length)
    }

    @Test
    fun gameIdRejectsShortLongUppercaseAndBadlyStartedIds() {
        // 7 and 65 characters, an uppercase first letter, a leading dot, spaces and the empty
        // string are each refused. The value is passed as the assertion message, so a failure
        // names it.
        listOf("abcdefg", "a".repeat(65), "Winns.game.local.x", ".winns.game", "winns game id", "")
            .forEach { value -> assertThrows(value, IllegalArgumentException::class.java) { GameId(value) } }
    }

    @Test
    fun groupIdAcceptsThreeToSixtyFourCharacters() {
        assertEquals("abc", GameGroupId("abc").value)
        assertEquals(64, GameGroupId("g".repeat(64)).value.length)
        // Digits, hyphen, underscore and dot are accepted after a leading letter.
        assertEquals("rpg-2024_x.y", GameGroupId("rpg-2024_x.y").value)
    }

    @Test
    fun groupIdRejectsShortLongUppercaseAndBadlyStartedIds() {
        // "-rpg" shows a group id cannot start with a hyphen, and "rpg/x" shows a slash is outside
        // its alphabet.
        listOf("ab", "g".repeat(65), "RPG", "-rpg", "rpg/x")
            .forEach { value -> assertThrows(value, IllegalArgumentException::class.java) { GameGroupId(value) } }
    }

    @Test
    fun artifactIdRejectsBlankValues() {
        // A value of only whitespace counts as blank.
        assertThrows(IllegalArgumentException::class.java) { ArtifactId("") }
        assertThrows(IllegalArgumentException::class.java) { ArtifactId("   ") }
    }
}
