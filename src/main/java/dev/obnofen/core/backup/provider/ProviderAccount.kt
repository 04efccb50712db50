/*
 * Describes a provider account and its state; construction runs requireOpaqueText with limit 512
 * on the account id and, when not null, on the display label.
 */
package dev.obnofen.core.backup.provider

data class ProviderAccount(
    val providerId: ArchiveProviderId,
    val accountOpaqueId: String,
    private val displayLabel: String?,
    val state: ProviderAccountState,
) {
    init {
        requireOpaqueText("Provider account id", accountOpaqueId, 512)
        displayLabel?.let { requireOpaqueText("Provider account label", it, 512) }
    }

    override fun toString(): String = "ProviderAccount(providerId=$providerId, accountOpaqueId=$accountOpaqueId, displayLabel=$displayLabel, state=$state)"
}
