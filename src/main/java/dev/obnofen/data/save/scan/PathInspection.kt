/*
 * Outcomes of inspecting one filesystem entry without following links; only RegularFile carries an
 * identity, and only Unavailable carries the underlying IOException.
 */
package dev.obnofen.data.save.scan

import java.io.IOException

internal sealed interface PathInspection {
    data object Missing : PathInspection
    data object SymbolicLink : PathInspection
    data object Directory : PathInspection
    data object Special : PathInspection
    /** A single-link regular file together with its identity. */
    data class RegularFile(val identity: StableFileIdentity) : PathInspection
    data class Unavailable(val error: IOException) : PathInspection
    data object MultipleHardLinks : PathInspection
    data object UnverifiableIdentity : PathInspection
}
