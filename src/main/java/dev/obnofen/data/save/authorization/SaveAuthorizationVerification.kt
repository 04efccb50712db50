/*
 * The result of checking a token is either a grant that still needs inspecting or a denial with
 * its reason, which defaults to DENIED.
 */
package dev.obnofen.data.save.authorization

sealed interface SaveAuthorizationVerification {
    data class Granted(val grant: SaveAuthorizationGrant) : SaveAuthorizationVerification
    data class Denied(val reason: SaveAuthorizationDenial = SaveAuthorizationDenial.DENIED) :
        SaveAuthorizationVerification
}
