/*
 * Reads named fields of a parsed JSON object under explicit bounds. Every accessor looks the name
 * up through value(), converts it with the JsonValue helpers, and then checks its length, item
 * count or numeric range. A missing field, wrong type or out-of-range number goes to
 * invalidResponse(). The nullable readers differ only in accepting an explicit JSON null, so a
 * field that is absent still fails.
 */
package dev.obnofen.data.saveclient

import kotlin.ranges.IntRange
import kotlin.ranges.LongRange

internal data class JsonObjectValue(private val fields: Map<String, JsonValue>) : JsonValue {
  fun value(name: String): JsonValue = fields[name] ?: invalidResponse()

  fun obj(name: String): JsonObjectValue = value(name).asObject()

  fun array(name: String, maximumItems: Int): List<JsonValue> = value(name).asArray(maximumItems)

  fun string(name: String, maximumLength: Int): String = value(name).asString(maximumLength)

  /**
   * Reads the field as a bounded string, then also runs the opaque-value check, using the field
   * name as its label.
   */
  fun opaque(name: String, maximumLength: Int): String =
      requireOpaque(name, string(name, maximumLength), maximumLength)

  fun boolean(name: String): Boolean = (value(name) as? JsonBooleanValue)?.value ?: invalidResponse()

  fun long(name: String, range: LongRange): Long =
      value(name).asLong()?.takeIf { it in range } ?: invalidResponse()

  fun int(name: String, range: IntRange): Int =
      value(name).asLong().toIntOrNullExact()?.takeIf { it in range } ?: invalidResponse()

  // Upper bound is 3000-01-01T00:00:00Z.
  fun epoch(name: String): Long = long(name, 1L..32_503_680_000_000L)

  fun nullableString(name: String, maximumLength: Int): String? =
      when (val field = value(name)) {
        JsonNullValue -> null
        else -> field.asString(maximumLength)
      }

  fun nullableLong(name: String, range: LongRange): Long? =
      when (val field = value(name)) {
        JsonNullValue -> null
        else -> field.asLong()?.takeIf { it in range } ?: invalidResponse()
      }
}
