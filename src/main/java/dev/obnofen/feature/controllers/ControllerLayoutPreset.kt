/*
 * Layout presets, each paired with one confirm-button side by the configuration mapper.
 */
package dev.obnofen.feature.controllers

public enum class ControllerLayoutPreset { STANDARD, NINTENDO_STYLE }
