/*
 * Turns an opaque token into a grant or a denial; the gate calls it once for each authorization.
 */
package dev.obnofen.data.save.authorization

interface SaveAuthorizationVerifier {
    suspend fun verify(token: OpaqueSaveAuthorizationToken): SaveAuthorizationVerification
}
