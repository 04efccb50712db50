/*
 * Lists the four pages the controllers feature can show.
 */
package dev.obnofen.feature.controllers

enum class ControllersPage {
    OVERVIEW,
    INPUT_TEST,
    GAME_INPUT,
    BUTTON_LAYOUT,
}
