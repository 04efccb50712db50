/*
 * Display text for one cloud-benefit slide, keyed by id, with an optional footnote.
 */
package dev.obnofen.feature.gamecenter

data class CloudBenefitSlideCopy(
    val id: CloudBenefitSlideId,
    val eyebrow: String,
    val title: String,
    val body: String,
    val footnote: String? = null,
    val imageContentDescription: String
)
