/*
 * Binds requests to a provider account and an archive namespace.
 */
package dev.obnofen.core.backup.provider

import kotlin.text.Regex

data class ProviderArchiveScope(
    val providerId: ArchiveProviderId,
    val accountOpaqueId: String,
    val namespace: GameArchiveNamespace = GameArchiveNamespace.WINNS_V1,
) {
    init {
        // Accepts 8 to 512 characters: an alphanumeric first character, then letters, digits, '.',
        // '_', ':' or '-'.
        require(Regex("[A-Za-z0-9][A-Za-z0-9._:-]{7,511}").matches(accountOpaqueId)) {
            "Provider account id must be an opaque stable value"
        }
    }
}
