/*
 * Lazily yields 101 candidate .desktop names for one base, from plain to numbered winNS suffixes.
 */
package com.caltania.winns.runtime

import kotlin.sequences.SequenceScope

private suspend fun SequenceScope<String>.uniqueShortcutCandidates(safeBase: String) {
    yield("$safeBase.desktop")
    yield("$safeBase (winNS).desktop")
    for (index in 2..100) yield("$safeBase (winNS $index).desktop")
}
