/*
 * Per-object state during lazy publishing: the index and item, an optional pending upload, an
 * optional completion signal and an atomic network-time counter.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.archive.ArchiveObject

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

internal data class LazyObjectSlot(
    val index: Int,
    val item: ArchiveObject,
    val upload: Deferred<ResumableArchiveObjectResult>?,
    val readbackOrDone: CompletableDeferred<Unit>?,
    val networkMillis: AtomicLong,
)
