/*
 * Keeps archive uploads and launch sessions from overlapping, and every check and change of its
 * state runs under one monitor lock. An upload holds its game id in a set until its lease is
 * closed. A launch holds a session id mapped to a runtime game id, or to null when it has no
 * target, until releaseLaunch is called. A null launch blocks every upload, and any active upload
 * blocks a null launch.
 */
package com.caltania.winns.runtime

import dev.obnofen.core.model.GameId

class GameArchiveSourceRunGate {
    private val monitor = Any()
    private val uploads = LinkedHashSet<GameId>()
    private val launches = LinkedHashMap<String, GameId?>()

    fun tryAcquireUpload(gameId: GameId): UploadLease? {
        synchronized(monitor) {
            // A launch reserved without a target game blocks every upload.
            if (gameId in uploads || launches.values.any { it == null || it == gameId }) {
                return null
            }
            uploads += gameId
            return UploadLease(this, gameId)
        }
    }

    fun tryReserveLaunch(sessionId: String, targetId: String): Boolean = synchronized(monitor) {
        require(sessionId.isNotBlank())
        // A blank target is stored as null, meaning the launch has no target game.
        val runtimeGameId = targetId.takeIf { it.isNotBlank() }?.let(::runtimeTargetGameId)
        val existing = launches[sessionId]
        when {
            // Reserving a session that already exists succeeds only when the target matches (null
            // to null, or the same game id), and the stored entry is never changed.
            existing != null || sessionId in launches -> when {
                existing == null -> runtimeGameId == null
                runtimeGameId == null -> false
                else -> existing == runtimeGameId
            }

            runtimeGameId == null && uploads.isNotEmpty() -> false
            runtimeGameId != null && runtimeGameId in uploads -> false
            else -> {
                launches[sessionId] = runtimeGameId
                true
            }
        }
    }

    fun releaseLaunch(sessionId: String) {
        synchronized(monitor) {
            launches.remove(sessionId)
        }
    }

    private fun releaseUpload(gameId: GameId) = synchronized(monitor) {
        uploads -= gameId
    }

    class UploadLease(
        private val gate: GameArchiveSourceRunGate,
        private val gameId: GameId,
    ) : AutoCloseable {
        private var closed = false

        /**
         * The flag is checked under the lease's own lock so a second close does nothing. The gate
         * lock is taken only afterwards.
         */
        override fun close() {
            synchronized(this) {
                if (closed) return
                closed = true
            }
            gate.releaseUpload(gameId)
        }
    }

    companion object {
        @JvmField
        val shared: GameArchiveSourceRunGate = GameArchiveSourceRunGate()
    }
}
