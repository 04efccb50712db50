/*
 * Names the stages of an Archive object download, from local check to verification.
 */
package dev.obnofen.data.transfer

enum class ArchiveObjectDownloadPhase {
    CHECKING_LOCAL_DATA,
    TRANSFERRING,
    VERIFYING,
}
