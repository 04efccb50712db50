/*
 * Unchecked exception with no message or cause; only its type carries meaning.
 */
package dev.obnofen.data.baidu

internal class CachedEndpointChanged : RuntimeException()
