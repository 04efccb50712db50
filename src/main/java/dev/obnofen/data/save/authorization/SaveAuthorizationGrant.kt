/*
 * Describes a granted save authorization: its subject digest, purpose, scope, isolation and
 * allowed root. Construction rejects a malformed id, root or expiry.
 */
package dev.obnofen.data.save.authorization

import dev.obnofen.core.backup.Sha256Digest

data class SaveAuthorizationGrant(
    val authorizationId: String,
    val subjectSha256: Sha256Digest,
    val purpose: SaveAuthorizationPurpose,
    val scope: SaveAuthorizationScope,
    val filesystemIsolation: SaveFilesystemIsolation?,
    val canonicalAllowedRoot: String,
    val expiresAtEpochMillis: Long,
) {
    init {
        // The id must be non-blank and at most 512 characters long; the next check also forbids
        // ISO control characters.
        require(authorizationId.isNotBlank() && authorizationId.length <= 512) {
            "Save authorization id is invalid"
        }
        require(authorizationId.none(Char::isISOControl)) {
            "Save authorization id contains control characters"
        }
        // The root string is checked only for blankness and NUL characters; no path resolution
        // happens here.
        require(canonicalAllowedRoot.isNotBlank() && !canonicalAllowedRoot.contains('\u0000')) {
            "Authorized root is invalid"
        }
        // Zero is accepted, unlike the signed-in account state, which requires a positive expiry.
        require(expiresAtEpochMillis >= 0) { "Authorization expiry cannot be negative" }
    }
}
