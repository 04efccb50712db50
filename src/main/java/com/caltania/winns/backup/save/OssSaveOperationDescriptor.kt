/*
 * Describes one upload or restore of a game's save for an account scope. Construction checks that
 * the fields are well formed and that the id matches them. create fills in the id and, by default,
 * a random nonce.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.model.GameId
import java.util.UUID

internal data class OssSaveOperationDescriptor internal constructor(
    val operationId: OssSaveOperationId,
    val kind: OssSaveOperationKind,
    val runtimeGameId: GameId,
    val accountScopeSha256: Sha256Digest,
    val nonce: String,
    val createdAtEpochMillis: Long,
) {
    /**
     * A failed require throws IllegalArgumentException, so no descriptor can exist with a bad
     * nonce, a time below 1 or a mismatched id.
     */
    init {
        require(nonce.matches(NONCE_PATTERN))
        // The time is not an input to the id, so two descriptors that differ only in time share
        // one id.
        require(createdAtEpochMillis > 0L)
        // The id must be the one derived from the other fields.
        require(operationId == operationId(kind, runtimeGameId, accountScopeSha256, nonce))
    }

    companion object {
        /**
         * The default nonce is a random UUID without dashes, which is 32 lowercase hex characters.
         * The id comes from the same call that init checks.
         */
        fun create(
            kind: OssSaveOperationKind,
            runtimeGameId: GameId,
            accountScopeSha256: Sha256Digest,
            createdAtEpochMillis: Long,
            nonce: String = UUID.randomUUID().toString().replace("-", ""),
        ): OssSaveOperationDescriptor = OssSaveOperationDescriptor(
            operationId = operationId(kind, runtimeGameId, accountScopeSha256, nonce),
            kind = kind,
            runtimeGameId = runtimeGameId,
            accountScopeSha256 = accountScopeSha256,
            nonce = nonce,
            createdAtEpochMillis = createdAtEpochMillis,
        )
    }
}
