/*
 * Strict Gson readers that throw IllegalArgumentException through require on a missing field, a
 * wrong JSON type or a non-canonical integer, plus writers for string arrays and explicit nullable
 * longs. Integers are checked as text before conversion.
 */
package dev.obnofen.data.transfer

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

/**
 * Zero or digits without a leading zero, so text such as 007, -1, 1.0 or 1e3 fails.
 */
private val UNSIGNED_INTEGER = Regex("0|[1-9][0-9]*")

internal fun strings(values: List<String>): JsonArray {
    val result = JsonArray()
    values.forEach(result::add)
    return result
}

/**
 * Requires the exact key set, so one missing or one extra field fails.
 */
internal fun JsonObject.keys(expected: Set<String>, label: String): JsonObject =
    also { require(keySet() == expected) { "$label contains missing or unknown fields" } }

private fun JsonObject.required(name: String): JsonElement =
    requireNotNull(get(name)) { "Required JSON field is missing" }

internal fun JsonObject.string(name: String): String = required(name).strictString(name)

internal fun JsonElement.strictString(label: String): String {
    require(isJsonPrimitive && asJsonPrimitive.isString) { "$label string is invalid" }
    return asString
}

internal fun JsonElement.strictObject(label: String): JsonObject {
    require(isJsonObject) { "$label object is invalid" }
    return asJsonObject
}

internal fun JsonObject.array(name: String): JsonArray {
    val value = required(name)
    require(value.isJsonArray) { "$name array is invalid" }
    return value.asJsonArray
}

internal fun JsonObject.long(name: String): Long {
    val value = required(name)
    require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber) { "$name integer is invalid" }
    // A 20-digit value passes the pattern, then toLongOrNull returns null and the range check
    // fails.
    val lexical = value.asString
    require(UNSIGNED_INTEGER.matches(lexical)) { "$name integer is not canonical" }
    return requireNotNull(lexical.toLongOrNull()) { "$name is outside 64-bit range" }
}

internal fun JsonObject.int(name: String): Int {
    val value = long(name)
    // Only the upper bound is needed because long already rejects negatives; 2147483648 fails
    // here.
    require(value <= Int.MAX_VALUE) { "$name is outside 32-bit range" }
    return value.toInt()
}

/** The field must be present, but its value may be JSON null. */
internal fun JsonObject.nullableLong(name: String): Long? {
    val value = required(name)
    // An explicit JSON null gives null, while an absent field still fails in required.
    if (value is JsonNull) return null
    require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber) { "$name integer is invalid" }
    val lexical = value.asString
    require(UNSIGNED_INTEGER.matches(lexical)) { "$name integer is not canonical" }
    return requireNotNull(lexical.toLongOrNull()) { "$name is outside 64-bit range" }
}

internal fun JsonObject.addNullableLong(name: String, value: Long?) {
    // Writes an explicit null so nullableLong later finds the field present.
    if (value == null) add(name, JsonNull.INSTANCE) else addProperty(name, value)
}
