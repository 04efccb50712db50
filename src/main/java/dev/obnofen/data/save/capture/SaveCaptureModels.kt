/*
 * Snapshots a collection into a new read-only list, detached from later caller changes.
 */
package dev.obnofen.data.save.capture

import java.util.Collections

internal fun <T> immutableCopy(values: Collection<T>): List<T> =
    Collections.unmodifiableList(ArrayList(values))
