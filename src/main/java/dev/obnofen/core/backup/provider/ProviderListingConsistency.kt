/*
 * Gives two values for whether a provider listing is a snapshot.
 */
package dev.obnofen.core.backup.provider

enum class ProviderListingConsistency { NON_SNAPSHOT, SNAPSHOT }
