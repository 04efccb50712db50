package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.model.GameId

/**
 * True only when kind, game, idempotency key, both digests and creation time all match exactly;
 * any single difference gives false.
 */
private fun TransferTask.matches(
    expectedKind: TransferTaskKind,
    gameId: GameId,
    expectedIdempotencyKey: String,
    requestSha256: Sha256Digest,
    effectivePolicySha256: Sha256Digest,
    expectedCreatedAtEpochMillis: Long,
): Boolean =
    kind == expectedKind &&
        this.gameId == gameId &&
        idempotencyKey == expectedIdempotencyKey &&
        this.requestSha256 == requestSha256 &&
        this.effectivePolicySha256 == effectivePolicySha256 &&
        createdAtEpochMillis == expectedCreatedAtEpochMillis
