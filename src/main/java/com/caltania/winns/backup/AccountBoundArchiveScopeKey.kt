package com.caltania.winns.backup

/** Canonical, collision-free key for the app-owned identity boundary, not just the provider path. */
@JvmInline
internal value class AccountBoundArchiveScopeKey(
    val value: String,
) {
    init {
        // Only exactly 64 lowercase hex digits pass; uppercase or other lengths throw.
        require(Regex("[0-9a-f]{64}").matches(value))
    }
}
