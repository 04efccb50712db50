/*
 * Theme choices the user can pick, including following the system setting.
 */
package dev.obnofen.core.domain

enum class AppearancePreference { SYSTEM, DARK, LIGHT, HIGH_CONTRAST }
