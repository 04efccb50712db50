/*
 * Offers two density levels for an action command, and the command uses NORMAL unless told
 * otherwise.
 */
package dev.obnofen.core.designsystem

enum class HandheldActionDensity { NORMAL, COMPACT }
