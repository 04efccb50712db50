/*
 * Reads or replaces the home background image for a HomeBackgroundStyle by picking the dark or
 * light ProductPreferences field; the setter returns a copy and leaves the receiver unchanged.
 */
package dev.obnofen.core.domain

fun ProductPreferences.homeBackground(style: HomeBackgroundStyle): String = when (style) {
    HomeBackgroundStyle.DARK -> darkHomeBackground
    HomeBackgroundStyle.LIGHT -> lightHomeBackground
}

fun ProductPreferences.withHomeBackground(style: HomeBackgroundStyle, image: String): ProductPreferences = when (style) {
    HomeBackgroundStyle.DARK -> copy(darkHomeBackground = image)
    HomeBackgroundStyle.LIGHT -> copy(lightHomeBackground = image)
}
