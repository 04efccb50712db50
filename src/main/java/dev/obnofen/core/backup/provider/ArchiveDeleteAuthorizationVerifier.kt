/*
 * Reports whether delete authorization can be verified; implementations stay unavailable unless
 * they override this.
 */
package dev.obnofen.core.backup.provider

interface ArchiveDeleteAuthorizationVerifier {
    val available: Boolean
        get() = false
}
