/*
 * Session storage that the client reads, replaces and clears; it also supplies the current bearer
 * token.
 */
package dev.obnofen.data.cloudauth

interface WinnsAccountSessionStore : WinnsBearerTokenProvider {
    fun inspectAuthenticatedSession(): WinnsAccountSessionInspection
    fun storeAuthenticatedSession(session: WinnsAuthenticatedSession): Boolean
    fun clearAuthenticatedSession(): Boolean
}
