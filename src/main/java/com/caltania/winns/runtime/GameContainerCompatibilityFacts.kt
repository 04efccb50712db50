/*
 * Records compatibility checks between a game and a container, where save compatibility is split
 * into whether it is known and whether it matches.
 */
package com.caltania.winns.runtime

data class GameContainerCompatibilityFacts(
    val sameTarget: Boolean,
    val prefixValid: Boolean,
    val wineAvailable: Boolean,
    val runtimeAndWineAbiCompatible: Boolean,
    val entryExists: Boolean,
    val identityMatches: Boolean,
    val saveCompatibilityKnown: Boolean,
    val saveCompatibilityMatches: Boolean,
    val profileBindingMatches: Boolean,
)
