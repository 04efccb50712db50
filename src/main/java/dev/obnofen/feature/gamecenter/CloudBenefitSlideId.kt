/*
 * Identifies the five benefit slides, whose display order CloudBenefitsPagerModel.slideOrder
 * fixes.
 */
package dev.obnofen.feature.gamecenter

enum class CloudBenefitSlideId {
    SPACE,
    SPEED,
    RESUME,
    VERIFY,
    SAVES,
}
