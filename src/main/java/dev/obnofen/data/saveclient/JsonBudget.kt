package dev.obnofen.data.saveclient

/**
 * File-private mutable node counter, starting at zero.
 */
private data class JsonBudget(var nodes: Int = 0)
