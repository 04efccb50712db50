/*
 * A suspending predicate that always answers true without suspending.
 */
package dev.obnofen.data.transfer

private object AlwaysTrueSuspend : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = true
}
