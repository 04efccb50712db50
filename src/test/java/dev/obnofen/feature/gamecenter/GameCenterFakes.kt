/*
 * Provides in-memory implementations and builders for game-center tests: a catalog repository that
 * pages a fixed entry list, a library port with a settable snapshot, an uploaded-games port fed
 * from queues, and a run-profile repository that filters a fixed list. Tests steer the code under
 * test by changing public fields such as entries, snapshot, the queues, gates and failures, and
 * read logged requests back. catalogEntry and importedGame build the same winns.game.local id from
 * one local name, so an entry and a game made from that name share an id.
 */
package dev.obnofen.feature.gamecenter

import dev.obnofen.core.domain.GameLibraryCommand
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.GameLibrarySnapshot
import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.domain.LibraryGameKind
import dev.obnofen.core.domain.UploadedGameDiscovery
import dev.obnofen.core.domain.UploadedGameDiscoveryPort
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.CatalogRunProfileRepository
import dev.obnofen.core.domain.catalog.GuestMachine
import dev.obnofen.core.domain.catalog.HostAbi
import dev.obnofen.core.domain.catalog.RunProfileConfiguration
import dev.obnofen.core.domain.catalog.RunProfileMatch
import dev.obnofen.core.domain.catalog.RunProfileMatchMethod
import dev.obnofen.core.domain.catalog.RunProfileResolution
import dev.obnofen.core.domain.catalog.RunProfileTarget
import dev.obnofen.core.domain.catalog.RunProfileTier
import dev.obnofen.core.domain.catalog.RunProfileVulkanVersion
import dev.obnofen.core.domain.catalog.RuntimeFamily
import dev.obnofen.core.domain.catalog.WineAbi
import dev.obnofen.core.domain.catalog.CatalogPageResult
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.localLibraryGameIdentity
import dev.obnofen.core.model.GameId
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/** Catalog repository over a fixed list; pages can be made to fail. */
internal class FakeCatalogRepository(entries: List<CatalogGameEntry>) : CatalogRepository {
    /**
     * Mutable so a test can change the catalog mid-test; observers get this flow itself and see
     * every update.
     */
    val entries = MutableStateFlow(entries)
    /**
     * Each request is logged as page, pageSize, category, query and sort before the gate or
     * failure applies, so blocked and failed requests are logged too.
     */
    val pageRequests = mutableListOf<List<Any?>>()
    /**
     * When set, every page request throws it once any gate has opened.
     */
    var pageFailure: Exception? = null
    /** While set, a page request blocks on the IO dispatcher until it opens, as a slow network read does. */
    var pageGate: CountDownLatch? = null

    override fun observeCatalogEntries(): Flow<List<CatalogGameEntry>> = entries
    /**
     * Reports success with the current entry count and changes nothing.
     */
    override suspend fun refreshCatalog(): Result<Int> = Result.success(entries.value.size)
    /**
     * Filters by case-insensitive title substring when query is given, and ignores category and
     * sort. Pages are 1-based: page 2 of size 10 over 25 matches drops 10 and takes 10. The page
     * count is (25 + 9) / 10 = 3, a ceiling division, and a page past the end returns an empty
     * list.
     */
    override suspend fun getCatalogPage(page: Int, pageSize: Int, category: String?, query: String?, sort: String?): CatalogPageResult {
        pageRequests += listOf(page, pageSize, category, query, sort)
        // The blocking await runs on Dispatchers.IO, so only an IO thread waits on the latch while
        // the caller stays suspended.
        pageGate?.let { gate -> withContext(Dispatchers.IO) { gate.await() } }
        pageFailure?.let { throw it }
        val matching = entries.value.filter { query == null || it.title.contains(query, ignoreCase = true) }
        val pageEntries = matching.drop((page - 1) * pageSize).take(pageSize)
        return CatalogPageResult(page, pageSize, matching.size, (matching.size + pageSize - 1) / pageSize, pageEntries)
    }
    override suspend fun getCategories(): List<String> = emptyList()
    override suspend fun getCatalogEntry(gameId: String): CatalogGameEntry? = entries.value.firstOrNull { it.gameId == gameId }
    override suspend fun saveCatalogEntry(entry: CatalogGameEntry) = Unit
}

internal class FakeGameLibrary(games: List<LibraryGame>) : GameLibraryPort {
    /**
     * Starts Ready with the given games and an empty second list; a test may assign another
     * snapshot, which observeLibrary's flow delivers.
     */
    val snapshot = MutableStateFlow<GameLibrarySnapshot>(GameLibrarySnapshot.Ready(games, emptyList()))
    override fun observeLibrary(): Flow<GameLibrarySnapshot> = snapshot
    /**
     * Commands and refresh do nothing, so the library changes only when a test sets snapshot.
     */
    override suspend fun execute(command: GameLibraryCommand) = Unit
    override suspend fun refresh() = Unit
}

/** Discovery port answering from queues; the scope can change between calls. */
internal class FakeUploadedGames(var scope: String?) : UploadedGameDiscoveryPort {
    /**
     * readCached and refresh each take the head of their own queue and throw
     * NoSuchElementException when it is empty, so a test must enqueue one result per expected
     * call.
     */
    val cached = ArrayDeque<UploadedGameDiscovery>()
    val refreshed = ArrayDeque<UploadedGameDiscovery>()
    /**
     * Runs after each cached read is taken, letting a test change scope or the queues between
     * calls.
     */
    var onRead: () -> Unit = {}
    /**
     * Read on every call, so a scope changed by a test shows up on the next call.
     */
    override fun accountScope(): String? = scope
    override suspend fun readCached(): UploadedGameDiscovery = cached.removeFirst().also { onRead() }
    override suspend fun refresh(): UploadedGameDiscovery = refreshed.removeFirst()
}

/**
 * The game id prefixes the local name, sourceExternalId keeps the name bare, and the publisher is
 * fixed.
 */
internal fun catalogEntry(local: String, title: String, genres: List<String> = emptyList()) = CatalogGameEntry(
    gameId = "winns.game.local.$local",
    title = title,
    publisher = "Quiet Press",
    source = "LOCAL",
    sourceExternalId = local,
    genres = genres,
)

/**
 * The catalog identity comes from localLibraryGameIdentity of the same local name, and the entry
 * point path embeds the title.
 */
internal fun importedGame(local: String, title: String) = LibraryGame(
    id = GameId("winns.game.local.$local"),
    title = title,
    entryPoint = "C:\\Games\\$title\\game.exe",
    architecture = "x86_64",
    profileLabel = "默认",
    kind = LibraryGameKind.SHORTCUT,
    catalogIdentity = localLibraryGameIdentity(local),
)

internal class FakeRunProfiles(private val profiles: List<CatalogRunProfile>) : CatalogRunProfileRepository {
    // Returns the profiles whose canonicalGameId equals the requested id, in list order; an
    // unknown id gives an empty list.
    override suspend fun getRunProfiles(canonicalGameId: String) = profiles.filter { it.canonicalGameId == canonicalGameId }
}

/**
 * Builds an unverified community profile with id gameId.name and the given rank score, so a test
 * can order several profiles of one game by rank; every other field is fixed.
 */
internal fun runProfile(gameId: String, name: String, rank: Int) = CatalogRunProfile(
    profileId = "$gameId.$name", canonicalGameId = gameId, revision = 1, profileName = name,
    sourceType = "community", sourceExternalId = null, tier = RunProfileTier.COMMUNITY_REPORTED,
    match = RunProfileMatch(RunProfileMatchMethod.TITLE_EXACT, 10_000, null),
    target = RunProfileTarget(gpuFamily = "Adreno 7xx", soc = null, minimumVulkanVersion = RunProfileVulkanVersion(1, 3), minimumRamBytes = 0),
    configuration = RunProfileConfiguration(
        runtimeFamily = RuntimeFamily.BOX64_WINE, hostAbi = HostAbi.AARCH64_GLIBC, wineAbi = WineAbi.X86_64_WOW64,
        guestMachine = GuestMachine.AMD64, containerVariant = null, emulator = null, box64Version = "0.3.6",
        box64Preset = "Stability", fexVersion = null, fexPreset = null, tsoEnabled = null, x87ReducedPrecision = null,
        wineVersion = "wine-10.10", graphicsDriver = null, graphicsDriverVersion = null, dxWrapper = "DXVK",
        dxvkVersion = "2.4.1", vkd3dVersion = null, audioDriver = null, syncMode = "esync", cpuAffinityMask = 0,
        resolution = RunProfileResolution(1280, 720), videoMemoryMb = null, dllOverrides = emptyMap(), environmentVariables = emptyMap(),
    ),
    isVerified = false, isWithdrawn = false, rankScore = rank,
)
