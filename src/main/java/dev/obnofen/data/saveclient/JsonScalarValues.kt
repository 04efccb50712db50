package dev.obnofen.data.saveclient

internal data class JsonArrayValue(val values: List<JsonValue>) : JsonValue

internal data class JsonStringValue(val value: String) : JsonValue

internal data class JsonNumberValue(val value: Long) : JsonValue

internal data class JsonBooleanValue(val value: Boolean) : JsonValue
