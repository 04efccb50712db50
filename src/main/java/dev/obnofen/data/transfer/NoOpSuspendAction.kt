/*
 * Holds a file-private suspend lambda that does nothing when invoked.
 */
package dev.obnofen.data.transfer

private val NO_OP_SUSPEND_ACTION: suspend () -> Unit = {}
