/*
 * Connection states a provider account can be in, held by ProviderAccount.
 */
package dev.obnofen.core.backup.provider

enum class ProviderAccountState {
    CONNECTED,
    REAUTHORIZATION_REQUIRED,
    DISABLED,
}
