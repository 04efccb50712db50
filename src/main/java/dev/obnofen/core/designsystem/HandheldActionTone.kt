/*
 * Offers two tones for an action command, and the command uses NORMAL unless told otherwise.
 */
package dev.obnofen.core.designsystem

enum class HandheldActionTone { NORMAL, DANGER }
