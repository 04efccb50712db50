/*
 * Sealed root of parsed JSON values, implemented here by JsonObjectValue and JsonNullValue.
 */
package dev.obnofen.data.saveclient

internal sealed interface JsonValue
