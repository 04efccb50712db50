/*
 * Exposes System.currentTimeMillis as a function value returning epoch milliseconds.
 */
package dev.obnofen.data.saveoss

internal val currentTimeMillisSource: () -> Long = System::currentTimeMillis
