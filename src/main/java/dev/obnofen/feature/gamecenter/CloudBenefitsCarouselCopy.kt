/*
 * Holds the carousel's display text and throws at construction if the slides do not match the
 * pager model's order.
 */
package dev.obnofen.feature.gamecenter

data class CloudBenefitsCarouselCopy(
    val sectionLabel: String,
    val slides: List<CloudBenefitSlideCopy>,
    val ctaLabel: String,
    val controllerHint: String,
) {
    init {
        val expected = CloudBenefitsPagerModel.slideOrder
        // Comparing whole lists means a missing, duplicated or reordered slide fails with
        // IllegalArgumentException.
        require(slides.map(CloudBenefitSlideCopy::id) == expected) {
            "Cloud benefits must contain the five canonical slides in product-story order"
        }
    }
}
