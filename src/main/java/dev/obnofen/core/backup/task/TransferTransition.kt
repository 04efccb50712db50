/*
 * Result of one command: either the updated task or a rejection with its reason.
 */
package dev.obnofen.core.backup.task

sealed interface TransferTransition {
    data class Accepted(val task: TransferTask) : TransferTransition
    data class Rejected(private val reason: TransferRejectionReason) : TransferTransition
}
