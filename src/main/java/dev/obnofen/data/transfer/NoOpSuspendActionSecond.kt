/*
 * Defines another file-private suspend lambda that completes immediately, doing nothing.
 */
package dev.obnofen.data.transfer

private val NO_OP_SUSPEND_ACTION: suspend () -> Unit = {}
