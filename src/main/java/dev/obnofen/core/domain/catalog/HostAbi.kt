/*
 * Enumerates host ABIs: AArch64 with glibc, AArch64 with Bionic, and UNKNOWN.
 */
package dev.obnofen.core.domain.catalog

enum class HostAbi {
    AARCH64_GLIBC,
    AARCH64_BIONIC,
    UNKNOWN,
}
