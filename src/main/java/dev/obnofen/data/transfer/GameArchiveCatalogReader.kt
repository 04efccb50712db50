/*
 * Builds a catalog of a provider's remote game archives. It pages through the provider's discovery
 * listing, then downloads and checks each listed game's index card with ranged reads. read drives
 * the paging and gives each page's entries, three at a time, to downloadIndex. downloadIndex uses
 * downloadObject to assemble the bytes in an ArrayRangeSink and verify their SHA-256 before
 * decoding them. Cards rejected for size, hash or decoding only add to the quarantine count, while
 * any provider failure or listing inconsistency ends the whole read with a single Failed result.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ArchiveByteSink
import dev.obnofen.core.backup.provider.ArchiveProviderCapability
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadRequest
import dev.obnofen.core.backup.provider.GameArchiveDiscoveryRequest
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.OpaqueProviderToken
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderListingConsistency
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import dev.obnofen.core.backup.provider.RemoteGameArchiveIndex
import dev.obnofen.core.backup.provider.RemoteSha256Evidence
import dev.obnofen.core.model.GameId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import kotlin.math.min

/**
 * maximumGames caps the number of accepted cards, and maximumPages caps the number of discovery
 * calls. timingObserver receives one timing per discovery and per card-read stage.
 */
class GameArchiveCatalogReader(
    private val provider: GameArchiveProviderPort,
    private val maximumGames: Int = 10_000,
    private val maximumPages: Int = 100,
    private val timingObserver: (GameArchiveCatalogTiming) -> Unit = {},
) {
    init {
        // Both limits must be positive and bounded, so maximumGames = 0 or maximumPages = 20_000
        // throws IllegalArgumentException at construction.
        require(maximumGames in 1..100_000 && maximumPages in 1..10_000)
    }

    suspend fun read(
        context: ProviderRequestContext,
        scope: ProviderArchiveScope,
    ): GameArchiveCatalogReadResult {
        // These checks run before any provider call. Cards are fetched with ranged reads, so
        // discovery alone is not enough.
        if (scope.providerId != provider.providerId ||
            !provider.capabilities.supports(ArchiveProviderCapability.GAME_ARCHIVE_DISCOVERY) ||
            !provider.capabilities.supports(ArchiveProviderCapability.RANGE_DOWNLOAD)
        ) {
            return GameArchiveCatalogReadResult.Failed(
                GameArchiveCatalogFailure(GameArchiveCatalogFailureCode.INVALID_CAPABILITY),
            )
        }
        // The map is keyed by game id, which lets later pages be checked for ids already seen;
        // output order comes from the final sort, not insertion order.
        val cards = linkedMapOf<GameId, ValidatedRemoteGameArchiveCard>()
        // Holds every continuation token received so far.
        val continuationTokens = mutableSetOf<OpaqueProviderToken>()
        var continuationToken: OpaqueProviderToken? = null
        var quarantined = 0
        // Starts as SNAPSHOT and is downgraded for good once any page reports NON_SNAPSHOT.
        var consistency = ProviderListingConsistency.SNAPSHOT

        for (pageIndex in 0 until maximumPages) {
            val discoveryStarted = System.nanoTime()
            // The request asks for at most 200 entries and never more than the remaining room. For
            // example, maximumGames 250 with 100 cards held requests 150. The check further down
            // keeps this at 1 or more on later pages.
            val discovery = when (
                val result = provider.discoverGameArchives(
                    GameArchiveDiscoveryRequest(
                        context = context,
                        scope = scope,
                        maximumProviderEntries = min(200, maximumGames - cards.size),
                        continuationToken = continuationToken,
                    ),
                )
            ) {
                is ProviderCallResult.Failure -> {
                    // A failed discovery is still timed, with zero items, before the read returns.
                    reportTiming(
                        GameArchiveCatalogStage.DISCOVERY,
                        discoveryStarted,
                        itemCount = 0,
                    )
                    return providerCatalogFailure(result.failure)
                }
                is ProviderCallResult.Success -> result.value
            }
            reportTiming(
                GameArchiveCatalogStage.DISCOVERY,
                discoveryStarted,
                itemCount = discovery.games.size,
            )
            // The provider must echo exactly the scope that was asked for.
            if (discovery.scope != scope) {
                return GameArchiveCatalogReadResult.Failed(
                    GameArchiveCatalogFailure(GameArchiveCatalogFailureCode.INCONSISTENT_LISTING),
                )
            }
            if (discovery.consistency == ProviderListingConsistency.NON_SNAPSHOT) {
                consistency = ProviderListingConsistency.NON_SNAPSHOT
            }
            // Entries the provider could not recognize are counted as quarantined rather than
            // failing the read.
            quarantined += discovery.unrecognizedProviderEntries
            // A game may appear only once across the whole listing.
            val pageGameIds = mutableSetOf<GameId>()
            for (remote in discovery.games) {
                // The whole page is validated before any card is downloaded, so a page with a
                // repeated id fetches nothing.
                if (!pageGameIds.add(remote.gameId) || cards.containsKey(remote.gameId)) {
                    return GameArchiveCatalogReadResult.Failed(
                        GameArchiveCatalogFailure(
                            GameArchiveCatalogFailureCode.INCONSISTENT_LISTING,
                        ),
                    )
                }
            }
            val cardReadStarted = System.nanoTime()
            // Index cards are fetched in small parallel batches.
            for (window in discovery.games.chunked(DOWNLOAD_CONCURRENCY)) {
                // coroutineScope waits for every download in the window, and the awaited list
                // keeps the window's order, which the zip below depends on. Provider failures come
                // back as values, so one failure does not cancel its siblings.
                val downloads = coroutineScope {
                    window.map { remote ->
                        async(Dispatchers.IO) {
                            downloadIndex(context, scope, remote)
                        }
                    }.map { it.await() }
                }
                // Results are applied in listing order. A Failed result returns at once, even
                // though earlier cards in the same window were already added and later ones are
                // dropped.
                for ((remote, download) in window.zip(downloads)) {
                    when (download) {
                        is IndexDownload.Valid -> cards[remote.gameId] = download.card
                        // A rejected card is counted and skipped; the listing goes on.
                        IndexDownload.Invalid -> quarantined += 1
                        is IndexDownload.Failed -> {
                            // This timing reports the total cards held across all pages, while the
                            // success path reports this page's entry count.
                            reportTiming(
                                GameArchiveCatalogStage.CARD_READ,
                                cardReadStarted,
                                itemCount = cards.size,
                            )
                            return providerCatalogFailure(download.failure)
                        }
                    }
                    // The request size limits what is asked for, but a provider can still return
                    // more, and that is caught here.
                    if (cards.size > maximumGames) {
                        return GameArchiveCatalogReadResult.Failed(
                            GameArchiveCatalogFailure(GameArchiveCatalogFailureCode.LIMIT_EXCEEDED),
                        )
                    }
                }
            }
            reportTiming(
                GameArchiveCatalogStage.CARD_READ,
                cardReadStarted,
                itemCount = discovery.games.size,
            )
            continuationToken = discovery.continuationToken
            if (continuationToken == null) {
                // A null token ends the listing. Games are sorted by the string value of their id,
                // whatever order the pages arrived in.
                return GameArchiveCatalogReadResult.Completed(
                    scope = scope,
                    games = cards.values.sortedBy { it.index.gameId.value },
                    quarantinedEntries = quarantined,
                    listingConsistency = consistency,
                )
            }
            // If more pages are advertised but no room is left, the read fails rather than return
            // a truncated catalog. For example, maximumGames 200 with a first page of 200 valid
            // cards plus a token fails here.
            if (cards.size >= maximumGames) {
                return GameArchiveCatalogReadResult.Failed(
                    GameArchiveCatalogFailure(GameArchiveCatalogFailureCode.LIMIT_EXCEEDED),
                )
            }
            // A repeated token would make the listing loop forever.
            if (!continuationTokens.add(continuationToken!!)) {
                return GameArchiveCatalogReadResult.Failed(
                    GameArchiveCatalogFailure(GameArchiveCatalogFailureCode.INCONSISTENT_LISTING),
                )
            }
        }
        // Reached only when every allowed page returned a token.
        return GameArchiveCatalogReadResult.Failed(
            GameArchiveCatalogFailure(GameArchiveCatalogFailureCode.LIMIT_EXCEEDED),
        )
    }

    // Elapsed time is clamped at zero and truncated to whole milliseconds, so 1,999,999 ns reports
    // 1. runCatching discards observer exceptions, so timing never changes the read result.
    private fun reportTiming(
        stage: GameArchiveCatalogStage,
        startedNanos: Long,
        itemCount: Int,
    ) {
        runCatching {
            timingObserver(
                GameArchiveCatalogTiming(
                    stage = stage,
                    elapsedMillis = ((System.nanoTime() - startedNanos).coerceAtLeast(0L)) / 1_000_000L,
                    itemCount = itemCount,
                ),
            )
        }
    }

    // Index cards are capped at 1,048,576 bytes. The accepted card keeps the remote object with
    // its read-back digest.
    private suspend fun downloadIndex(
        context: ProviderRequestContext,
        scope: ProviderArchiveScope,
        index: RemoteGameArchiveIndex,
    ): IndexDownload {
        return when (
            val downloaded = downloadObject(
                context,
                scope,
                index.indexObject,
                1_048_576,
            )
        ) {
            ObjectDownload.Invalid -> IndexDownload.Invalid
            is ObjectDownload.Failed -> IndexDownload.Failed(downloaded.failure)
            is ObjectDownload.Valid -> try {
                val card = GameArchiveCardIndexJson.decode(
                    bytes = downloaded.bytes,
                    expectedGameId = index.gameId,
                )
                IndexDownload.Valid(
                    ValidatedRemoteGameArchiveCard(
                        index = card,
                        remoteIndex = downloaded.remote,
                    ),
                )
            } catch (_: IllegalArgumentException) {
                // Decoding signals a bad card with IllegalArgumentException, which is treated like
                // a hash or size rejection.
                IndexDownload.Invalid
            }
        }
    }

    // The returned bytes are fully read and hashed, and the returned remote object is a copy
    // carrying the computed digest.
    private suspend fun downloadObject(
        context: ProviderRequestContext,
        scope: ProviderArchiveScope,
        remote: RemoteArchiveObject,
        maximumBytes: Int,
    ): ObjectDownload {
        // Empty objects and objects over the cap are rejected without any download.
        if (remote.sizeBytes !in 1L..maximumBytes.toLong()) return ObjectDownload.Invalid
        // Each range must fit in an Int. If the provider declares no maximum range size, the
        // object cannot be read.
        val chunkSize = provider.capabilities.maximumRangeBytes
            ?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }
            ?: return ObjectDownload.Invalid
        val destination = ByteArray(remote.sizeBytes.toInt())
        var offset = 0L
        while (offset < remote.sizeBytes) {
            // For example, 1,000,000 bytes with a chunk size of 400,000 gives ranges (0, 400000),
            // (400000, 400000) and (800000, 200000).
            val length = minOf(chunkSize, remote.sizeBytes - offset)
            // Each range gets a fresh sink over the same array. offset.toInt() cannot overflow
            // because the size was already bounded by an Int cap.
            val sink = ArrayRangeSink(destination, offset.toInt(), length)
            val receipt = when (
                val result = provider.downloadRange(
                    ArchiveRangeDownloadRequest(
                        context = context,
                        objectKey = remote.objectKey,
                        objectVersion = remote.version,
                        objectSizeBytes = remote.sizeBytes,
                        objectSha256 = remote.sha256,
                        providerChecksums = remote.providerChecksums,
                        range = ArchiveByteRange(offset, length),
                        sink = sink,
                        scope = scope,
                    ),
                )
            ) {
                is ProviderCallResult.Failure -> return ObjectDownload.Failed(result.failure)
                is ProviderCallResult.Success -> result.value
            }
            // The sink's own count and the provider's receipt must both equal the range length, so
            // a short write rejects the object.
            if (!sink.complete || receipt.writtenBytes != length) {
                return ObjectDownload.Invalid
            }
            offset += length
        }
        val digest = Sha256Digest.ofBytes(destination)
        // A listed hash must match the bytes. When the listing has no hash, the computed digest is
        // accepted as is.
        if (remote.sha256 != null && remote.sha256 != digest) {
            return ObjectDownload.Invalid
        }
        return ObjectDownload.Valid(
            destination,
            remote.copy(
                sha256 = digest,
                sha256Evidence = RemoteSha256Evidence.FULL_READBACK_VERIFIED,
            ),
        )
    }

    // Wraps the provider's failure under the PROVIDER code so callers keep the underlying cause.
    private fun providerCatalogFailure(failure: ProviderFailure): GameArchiveCatalogReadResult.Failed {
        return GameArchiveCatalogReadResult.Failed(
            GameArchiveCatalogFailure(GameArchiveCatalogFailureCode.PROVIDER, failure),
        )
    }

    // Writes one range sequentially into a slice of a shared array.
    private class ArrayRangeSink(
        private val destination: ByteArray,
        private val baseOffset: Int,
        override val maximumBytes: Long,
    ) : ArchiveByteSink {
        /**
         * Counts bytes written so far, relative to baseOffset.
         */
        private var written = 0
        /**
         * True only when exactly the range length has been written.
         */
        val complete: Boolean get() = written.toLong() == maximumBytes

        override suspend fun write(
            destinationOffsetBytes: Long,
            source: ByteArray,
            sourceOffset: Int,
            byteCount: Int,
        ) {
            // Offsets are relative to the range start, and writes must be contiguous: a gap, a
            // rewind or a negative count throws.
            require(destinationOffsetBytes == written.toLong() && byteCount >= 0)
            // This keeps a range from spilling into the slice of the next range in the shared
            // array.
            require(written.toLong() + byteCount <= maximumBytes)
            source.copyInto(destination, baseOffset + written, sourceOffset, sourceOffset + byteCount)
            written += byteCount
        }
    }

    // Invalid means the object's size, writes or hash were rejected. Failed carries a provider
    // error, which aborts the read.
    private sealed interface ObjectDownload {
        data class Valid(
            val bytes: ByteArray,
            val remote: RemoteArchiveObject,
        ) : ObjectDownload

        data object Invalid : ObjectDownload

        data class Failed(
            val failure: ProviderFailure,
        ) : ObjectDownload
    }

    // Mirrors ObjectDownload, with Invalid also covering cards that fail to decode.
    private sealed interface IndexDownload {
        data class Valid(
            val card: ValidatedRemoteGameArchiveCard,
        ) : IndexDownload

        data object Invalid : IndexDownload

        data class Failed(
            val failure: ProviderFailure,
        ) : IndexDownload
    }

    private companion object {
        /**
         * Each window waits for its slowest download before the next window starts, so at most
         * three range downloads run at once.
         */
        const val DOWNLOAD_CONCURRENCY = 3
    }
}
