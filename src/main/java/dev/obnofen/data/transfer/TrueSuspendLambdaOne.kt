/*
 * Holds a file-private suspend predicate that always yields true.
 */
package dev.obnofen.data.transfer

private val TrueSuspendLambdaOne: suspend () -> Boolean = { true }
