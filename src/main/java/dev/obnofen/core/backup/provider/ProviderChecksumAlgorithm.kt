/*
 * Checksum algorithms with the hex digest length that ProviderChecksum enforces; MD5 is the only
 * one.
 */
package dev.obnofen.core.backup.provider

enum class ProviderChecksumAlgorithm(val lowercaseHexCharacters: Int) {
    MD5(32),
}
