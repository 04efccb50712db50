/*
 * Validates a parsed flat JSON object held as a key-to-value map, and each failed check calls
 * BaiduBrokerClient.invalidResponse. The optional getters use safe casts and so give null for a
 * missing key or a value of another type. The required getters turn that null into the same
 * failure. The higher-level checks build on them by adding shape, sign, pattern or character
 * rules.
 */
package dev.obnofen.data.cloudauth

internal class FlatJsonObject(private val values: Map<String, Any?>) {
    fun requireExactly(vararg names: String) {
        // Set equality: a missing key and an extra key both fail, and key order is ignored.
        if (values.keys != names.toSet()) BaiduBrokerClient.invalidResponse()
    }

    fun string(name: String): String = optionalString(name) ?: BaiduBrokerClient.invalidResponse()

    fun boolean(name: String): Boolean = optionalBoolean(name) ?: BaiduBrokerClient.invalidResponse()

    fun long(name: String): Long = optionalLong(name) ?: BaiduBrokerClient.invalidResponse()

    fun optionalString(name: String): String? = values[name] as? String

    fun optionalBoolean(name: String): Boolean? = values[name] as? Boolean

    /**
     * Only a value already stored as Long passes; an Int or Double from the parser gives null.
     */
    fun optionalLong(name: String): Long? = values[name] as? Long

    // The key must be present with an explicit JSON null.
    fun requireNull(name: String) {
        if (!values.containsKey(name) || values[name] != null) BaiduBrokerClient.invalidResponse()
    }

    /**
     * Session status responses must carry exactly these six keys.
     */
    fun requireSessionStatusShape() {
        requireExactly(
            "sessionId",
            "status",
            "accessToken",
            "expiresAtEpochMillis",
            "accountOpaqueId",
            "failureCode"
        )
    }

    fun positiveEpochMillis(name: String): Long =
        long(name).takeIf { it > 0L } ?: BaiduBrokerClient.invalidResponse()

    /**
     * Whole-string match: Regex.matches needs the pattern to cover the entire value.
     */
    fun stableId(name: String, pattern: Regex): String =
        string(name).takeIf(pattern::matches) ?: BaiduBrokerClient.invalidResponse()

    // Non-blank, bounded and made only of printable ASCII without spaces.
    fun opaqueValue(name: String, maximumLength: Int): String {
        val value = string(name)
        if (value.isBlank() || value.length > maximumLength || value.any { it.code !in 0x21..0x7e }) {
            BaiduBrokerClient.invalidResponse()
        }
        return value
    }
}
