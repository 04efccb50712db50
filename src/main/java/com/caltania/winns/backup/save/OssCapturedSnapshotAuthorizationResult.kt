/*
 * Outcome of authorize: either the built authorization or the rejection reason that stopped it.
 */
package com.caltania.winns.backup.save

sealed interface OssCapturedSnapshotAuthorizationResult {
    data class Authorized(
        val authorization: OssCapturedSnapshotAuthorization
    ) : OssCapturedSnapshotAuthorizationResult

    data class Rejected(
        private val reason: OssCapturedSnapshotRejection
    ) : OssCapturedSnapshotAuthorizationResult
}
