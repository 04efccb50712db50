package dev.obnofen.data.saveclient

/**
 * Mutable node counter of one parse, starting at zero.
 */
internal data class JsonBudget(var nodes: Int = 0)
