/*
 * Typed, checked access to one parsed auth reply: the optional readers return null for a missing
 * or mistyped field, while the required readers throw AuthProtocolException carrying the
 * invalid-response failure.
 */
package dev.obnofen.data.cloudauth

internal class StrictAuthJsonObject(
    private val values: Map<String, Any?>,
) {
    fun requireExactly(vararg names: String) {
        // The key sets must match exactly, so an extra, missing or renamed field rejects the whole
        // object.
        if (values.keys != names.toSet()) invalid()
    }

    fun string(name: String): String = optionalString(name) ?: invalid()

    fun optionalString(name: String): String? = values[name] as? String

    fun optionalBoolean(name: String): Boolean? = values[name] as? Boolean

    fun optionalLong(name: String): Long? = values[name] as? Long

    fun positiveEpochMillis(name: String): Long =
        optionalLong(name).takeIf { it != null && it > 0L } ?: invalid()

    fun stableId(name: String, pattern: Regex): String =
        string(name).takeIf { pattern.matches(it) } ?: invalid()

    fun opaque(name: String, maximum: Int): String =
        string(name)
            .takeIf { BaiduBrokerClient.validBearer(it) && it.length <= maximum }
            ?: invalid()

    private fun invalid(): Nothing = throw AuthProtocolException(invalidResponseFailure())
}
