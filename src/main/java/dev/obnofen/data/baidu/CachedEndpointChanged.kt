package dev.obnofen.data.baidu

/**
 * Carries no message or cause; only its type marks the change.
 */
private class CachedEndpointChanged : RuntimeException()
