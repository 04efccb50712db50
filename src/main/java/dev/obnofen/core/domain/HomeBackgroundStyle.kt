/*
 * The two appearance choices for the home background: dark or light.
 */
package dev.obnofen.core.domain

enum class HomeBackgroundStyle {
    DARK,
    LIGHT,
}
