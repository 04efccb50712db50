/*
 * Lists the filters that can narrow the game library view.
 */
package dev.obnofen.core.domain

enum class GameFilter { ALL, FAVORITES, VERIFIED, EXPERIMENTAL, NEEDS_CONFIGURATION, LAST_FAILED, REMOVED_COPY }
