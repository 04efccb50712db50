package dev.obnofen.data.saveclient

/**
 * Supplies the WinNS bearer token for each SaveVault request; null when signed out.
 */
public fun interface SaveVaultBearerTokenProvider {
    fun currentBearerToken(): String?
}
