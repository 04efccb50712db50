/*
 * Carries a decoded string value together with an end index.
 */
package dev.obnofen.feature.gamecenter

internal data class DecodedEntity(val value: String, val endIndex: Int)
