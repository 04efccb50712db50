/*
 * A query result is either Found, carrying the remote object, or Missing.
 */
package dev.obnofen.core.backup.provider

sealed interface RemoteArchiveQueryResult {
    data class Found(val remoteObject: RemoteArchiveObject) : RemoteArchiveQueryResult
    data object Missing : RemoteArchiveQueryResult
}
