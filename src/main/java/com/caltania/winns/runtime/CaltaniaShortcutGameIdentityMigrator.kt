package com.caltania.winns.runtime

private val LEGACY_GAMERSKY_CANONICAL_PATTERN =
    Regex("winns\\.game\\.gamersky_[a-z0-9._-]{1,32}")
/**
 * The whole value is 8–128 characters and starts with a letter or digit.
 */
internal val SAVE_COMPATIBILITY_GROUP_PATTERN =
    Regex("[a-z0-9][a-z0-9._-]{7,127}")

internal fun isLegacyGamerskyCanonical(value: String): Boolean =
    LEGACY_GAMERSKY_CANONICAL_PATTERN.matches(value)

/**
 * Values already in legacy form are returned unchanged, so no double prefix. For example, "abc"
 * becomes "winns.game.gamersky_abc".
 */
internal fun legacyCanonicalFor(externalId: String): String =
    if (isLegacyGamerskyCanonical(externalId)) {
        externalId
    } else {
        "winns.game.gamersky_$externalId"
    }
