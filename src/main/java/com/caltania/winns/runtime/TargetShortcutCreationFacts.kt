/*
 * Five checks that decide whether a target container may receive a shortcut.
 */
package com.caltania.winns.runtime

data class TargetShortcutCreationFacts(
    val prefixValid: Boolean,
    val wineAvailable: Boolean,
    val runtimeAndWineAbiCompatible: Boolean,
    val entryExists: Boolean,
    val identityComplete: Boolean,
)
