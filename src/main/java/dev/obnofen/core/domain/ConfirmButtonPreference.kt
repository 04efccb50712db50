/*
 * Lists the two choices for which button confirms.
 */
package dev.obnofen.core.domain

enum class ConfirmButtonPreference { SOUTH, EAST }
