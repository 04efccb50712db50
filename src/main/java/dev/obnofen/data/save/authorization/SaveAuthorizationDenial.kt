/*
 * Reasons a save authorization can be denied.
 */
package dev.obnofen.data.save.authorization

enum class SaveAuthorizationDenial {
    DENIED,
    EXPIRED,
    WRONG_SUBJECT,
    WRONG_PURPOSE,
    WRONG_AUTHORIZATION_ID,
    WRONG_ROOT,
    INSUFFICIENT_ISOLATION,
    UNSAFE_PLAN,
}
