/*
 * Singleton for JSON null, which JsonObjectValue's nullable readers turn into Kotlin null.
 */
package dev.obnofen.data.saveclient

internal data object JsonNullValue : JsonValue
