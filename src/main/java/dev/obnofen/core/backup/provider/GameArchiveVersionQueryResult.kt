/*
 * Lists the outcomes of a game archive version query: no game index, a changed index, a found
 * candidate, or missing components.
 */
package dev.obnofen.core.backup.provider

sealed interface GameArchiveVersionQueryResult {
    data object GameIndexMissing : GameArchiveVersionQueryResult
    data class GameIndexChanged(private val current: RemoteArchiveObjectIdentity) : GameArchiveVersionQueryResult
    data class Found(val candidate: RemoteGameArchiveVersionCandidate) : GameArchiveVersionQueryResult
    data class ArchiveIncomplete(private val missingComponents: Set<GameArchiveRemoteComponent>) : GameArchiveVersionQueryResult {
        /**
         * Construction throws on an empty set.
         */
        init { require(missingComponents.isNotEmpty()) }
    }
}
