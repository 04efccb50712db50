/*
 * Admits archive-transfer work through nested semaphores and meters request bodies against a pool
 * of one-MiB permits. A buffered or streaming permit is taken before the shared admission permit,
 * so the shared limit bounds both kinds together. Body memory is taken whole under a mutex and
 * handed back through Reservation.close.
 */
package dev.obnofen.data.transfer

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Caps concurrent archive-transfer requests and reserves request-body memory.
 *
 * Every request holds a shared request permit plus either a buffered or a streaming permit. Body
 * memory is reserved in 1 MiB units from a pool sized from the maximum heap of this process.
 */
object ArchiveTransferRequestBudget {
    private const val MEGABYTE = 1024L * 1024L
    private const val REQUEST_ADMISSION_LIMIT = 24
    private const val BUFFERED_REQUEST_LIMIT = 16
    private const val STREAMING_REQUEST_LIMIT = REQUEST_ADMISSION_LIMIT
    /**
     * Computed once at object initialization from the heap limit, and also the upper bound that
     * reserve and tryReserve accept.
     */
    val MAX_BODY_BYTES =
        bodyBudgetBytesForHeap(Runtime.getRuntime().maxMemory())
    private val requests = Semaphore(REQUEST_ADMISSION_LIMIT)
    private val bufferedRequests = Semaphore(BUFFERED_REQUEST_LIMIT)
    private val streamingRequests = Semaphore(STREAMING_REQUEST_LIMIT)
    private val bodyMemory = Semaphore((MAX_BODY_BYTES / MEGABYTE).toInt())
    private val reservationLock = Mutex()

    suspend fun <T> withRequest(block: suspend () -> T): T =
        bufferedRequests.withPermit {
            requests.withPermit {
                block()
            }
        }

    suspend fun <T> withStreamingRequest(block: suspend () -> T): T =
        streamingRequests.withPermit {
            requests.withPermit {
                block()
            }
        }

    suspend fun reserve(bodyBytes: Long): Reservation {
        // Each reservation takes all its units before the next caller starts, so two callers
        // cannot each hold part of the pool while waiting for the rest.
        return reservationLock.withLock {
            require(bodyBytes in 1..MAX_BODY_BYTES)
            // Ceiling division into MiB units: 1 byte and exactly 1 MiB each need one unit, while
            // 1 MiB plus 1 byte needs two.
            val units = ((bodyBytes - 1L) / MEGABYTE + 1L).toInt()
            var acquired = 0
            try {
                repeat(units) {
                    bodyMemory.acquire()
                    acquired++
                }
                Reservation(acquired)
            } catch (failure: Throwable) {
                // Gives back units already taken if an acquire is cancelled.
                repeat(acquired) { bodyMemory.release() }
                throw failure
            }
        }
    }

    fun tryReserve(bodyBytes: Long): Reservation? {
        require(bodyBytes in 1..MAX_BODY_BYTES)
        // Returns null instead of waiting when another reservation holds the lock.
        if (!reservationLock.tryLock()) return null
        var acquired = 0
        val units = ((bodyBytes - 1L) / MEGABYTE + 1L).toInt()
        return try {
            repeat(units) {
                if (!bodyMemory.tryAcquire()) {
                    repeat(acquired) { bodyMemory.release() }
                    return null
                }
                acquired++
            }
            Reservation(units)
        } catch (failure: Throwable) {
            repeat(acquired) { bodyMemory.release() }
            throw failure
        } finally {
            reservationLock.unlock()
        }
    }

    /** Reserves body memory first, then runs [block] under a buffered request permit. */
    suspend fun <T> withPermit(bodyBytes: Long, block: suspend () -> T): T {
        val reservation = reserve(bodyBytes)
        try {
            // The reservation stays held while waiting for the buffered permit.
            return withRequest { block() }
        } finally {
            reservation.close()
        }
    }

    /**
     * The released flag makes repeated close calls return units only once.
     */
    class Reservation(private val units: Int) {
        private var released = false

        fun close() {
            if (!released) {
                released = true
                repeat(units) { bodyMemory.release() }
            }
        }
    }

    /**
     * A 256 MiB heap gives 32 MiB. A 64 MiB heap gives 8 MiB, which is raised to 16 MiB.
     */
    internal fun bodyBudgetBytesForHeap(maxHeapBytes: Long): Long =
        // One eighth of the maximum heap in whole MiB, clamped to 16..64 MiB.
        (maxHeapBytes.coerceAtLeast(0L) / 8L / MEGABYTE).coerceIn(16L, 64L) * MEGABYTE
}
