/*
 * Reasons cloudBenefitsGate can return, each mapped to an action by cloudBenefitsAction.
 */
package dev.obnofen.feature.gamecenter

enum class CloudBenefitsGate {
    SIGN_IN,
    MEMBERSHIP,
    REFRESH_STATUS,
}
