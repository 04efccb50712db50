/*
 * Builds GameCenterViewModel directly over the fake catalog repository and checks its rules for
 * filtering, paging, cancelling loads, handling back and keeping the uploaded-games list.
 * viewModel() chooses the legacy path, with no page use case, or the paged path. It then drains
 * the main looper, and each test calls idle() again after any action that starts work. The tests
 * observe and steer page loads through the repository's pageRequests, pageFailure, pageGate and
 * entries. The uploaded-games test feeds FakeUploadedGames queued cached and refreshed results.
 */
package dev.obnofen.feature.gamecenter

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.obnofen.core.domain.MembershipState
import dev.obnofen.core.domain.UploadedGameCover
import dev.obnofen.core.domain.UploadedGameDiscovery
import dev.obnofen.core.domain.UploadedGameDiscoveryStatus
import dev.obnofen.core.domain.catalog.GetCatalogPageUseCase
import dev.obnofen.core.domain.catalog.ObserveCatalogEntriesUseCase
import dev.obnofen.core.domain.catalog.RefreshCatalogUseCase
import dev.obnofen.core.model.GameId
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Paging, back, and uploaded-games rules of GameCenterViewModel. */
@RunWith(AndroidJUnit4::class)
class GameCenterViewModelTest {
    /**
     * The genres are English, which the legacy filter test relies on when it selects the Chinese
     * category name.
     */
    private val repository = FakeCatalogRepository(
        listOf(
            catalogEntry("hollow-peak", "Hollow Peak", listOf("Action")),
            catalogEntry("river-song", "River Song", listOf("Casual")),
        ),
    )

    /**
     * A null page use case puts the model on the legacy path, which filters the cached catalog
     * itself. The three positional nulls leave the remaining dependencies absent.
     */
    private fun viewModel(paged: Boolean, uploaded: FakeUploadedGames? = null) = GameCenterViewModel(
        ObserveCatalogEntriesUseCase(repository),
        RefreshCatalogUseCase(repository),
        FakeGameLibrary(emptyList()),
        if (paged) GetCatalogPageUseCase(repository) else null,
        null,
        null,
        null,
        uploaded,
    ).also { idle() }

    /**
     * Runs the tasks queued on Robolectric's paused main looper, which is where the model's
     * collection and loading work runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun legacyPathFiltersByCategoryAndSearchOnTheCachedCatalog() {
        val model = viewModel(paged = false)
        // Without a filter the items keep the repository's order.
        assertEquals(listOf("Hollow Peak", "River Song"), model.state.value.items.map { it.title })
        // English genres are offered under their Chinese names.
        model.onAction(GameCenterUiAction.CategorySelected("休闲"))
        assertEquals(listOf("River Song"), model.state.value.items.map { it.title })
        model.onAction(GameCenterUiAction.CategorySelected("All"))
        // Search is opened first, then given a query. The lowercase "hollow" matches "Hollow
        // Peak".
        model.onAction(GameCenterUiAction.SearchRequested)
        model.onAction(GameCenterUiAction.SearchQueryChanged("hollow"))
        assertEquals(listOf("Hollow Peak"), model.state.value.items.map { it.title })
    }

    @Test
    fun pagedPathMapsFeedsToSortKeysAndReportsOrFallsBackOnFailure() {
        val model = viewModel(paged = true)
        // "Top Sellers" is a feed, not a genre. It goes into the sort slot as "top_sellers", the
        // category stays null, and the request asks for page 1 with size 8.
        model.onAction(GameCenterUiAction.CategorySelected("Top Sellers"))
        idle()
        // page, size, category, query, sort
        assertEquals(listOf(1, 8, null, null, "top_sellers"), repository.pageRequests.last())
        // A genre name is passed through as the category, with no sort key.
        model.onAction(GameCenterUiAction.CategorySelected("动作"))
        idle()
        assertEquals(listOf(1, 8, "动作", null, null), repository.pageRequests.last())

        // With the catalog cached a failed page falls back to local paging; without it the error shows.
        repository.pageFailure = IllegalStateException("目录服务不可用")
        // The entries are still cached here, so the failed page falls back to local paging and no
        // error is set.
        model.onAction(GameCenterUiAction.PageRequested(1))
        idle()
        assertNull(model.state.value.error)
        // Emptying the cached entries removes the fallback for the next request.
        repository.entries.value = emptyList()
        idle()
        model.onAction(GameCenterUiAction.PageRequested(1))
        idle()
        // The shown error is the exception's message, verbatim.
        assertEquals("目录服务不可用", model.state.value.error)
    }

    @Test
    fun aPageLoadCancelledByANewerOneLeavesTheNewerPageAlone() {
        val model = viewModel(paged = true)
        // Holds the first page load blocked inside the repository until the test releases it.
        val gate = CountDownLatch(1)
        repository.pageGate = gate
        model.onAction(GameCenterUiAction.PageRequested(1))
        // Cleared before the second request, so only the first load waits on the gate.
        repository.pageGate = null
        // Selecting a category starts a newer load, which cancels the one still held by the gate.
        model.onAction(GameCenterUiAction.CategorySelected("All"))
        idle()
        // The cancelled load ends after the newer one; were its end taken as a failure, with no
        // cached catalog left it would show as an error over the newer page.
        repository.entries.value = emptyList()
        idle()
        gate.countDown()
        // Real sleeps are needed because the released load finishes off the test thread. Up to 20
        // rounds of 10 ms, each followed by idle(), give its end time to reach the main looper.
        repeat(20) { Thread.sleep(10); idle() }
        assertNull(model.state.value.error)
        // The newer page's items stay as they were.
        assertEquals(listOf("Hollow Peak", "River Song"), model.state.value.items.map { it.title })
    }

    @Test
    fun backClosesDetailThenSearchThenLeaves() = runBlocking {
        val model = viewModel(paged = false)
        model.onAction(GameCenterUiAction.SearchRequested)
        // ItemClicked carries the game id string. The detail then loads on the looper.
        model.onAction(GameCenterUiAction.ItemClicked("winns.game.local.river-song"))
        idle()
        assertEquals("River Song", model.state.value.selectedDetail?.title)
        // Back is expected to unwind in three steps: close the detail, then close search, then
        // leave.
        model.onAction(GameCenterUiAction.BackClicked)
        assertNull(model.state.value.selectedDetail)
        assertTrue(model.state.value.isSearchActive)
        model.onAction(GameCenterUiAction.BackClicked)
        assertEquals(false, model.state.value.isSearchActive)
        model.onAction(GameCenterUiAction.BackClicked)
        idle()
        // Leaving is emitted as a NavigateBack effect. The timeout makes the test fail instead of
        // hanging if no effect arrives.
        assertEquals(GameCenterUiEffect.NavigateBack, withTimeout(1_000) { model.effects.first() })
    }

    @Test
    fun uploadedGamesKeepTheLastListWhenTheServiceIsUnavailableAndDropItOnAccountChange() {
        val game = UploadedGameCover(GameId("winns.game.local.hollow-peak"), "Hollow Peak", "")
        val uploaded = FakeUploadedGames("account-1")
        // The fake serves this cached result first. The refreshed result below then reports the
        // service as unavailable.
        uploaded.cached += UploadedGameDiscovery("account-1", UploadedGameDiscoveryStatus.CLOUD_CONFIRMED, listOf(game), MembershipState.ACTIVE)
        uploaded.refreshed += UploadedGameDiscovery("account-1", UploadedGameDiscoveryStatus.UNAVAILABLE)
        val model = viewModel(paged = false, uploaded = uploaded)
        model.refreshUploadedGames()
        idle()
        val kept = model.state.value.uploadedGames!!
        // With the service UNAVAILABLE, the cached games are kept, relabelled as
        // OFFLINE_CLOUD_CACHE, and loading ends.
        assertEquals(UploadedGameDiscoveryStatus.OFFLINE_CLOUD_CACHE, kept.status)
        assertEquals(listOf(game), kept.games)
        assertEquals(false, model.state.value.uploadedGamesLoading)

        // A result read while the account switched is not shown.
        uploaded.cached += UploadedGameDiscovery("account-1", UploadedGameDiscoveryStatus.CLOUD_CONFIRMED, listOf(game), MembershipState.ACTIVE)
        // The hook switches the scope during the read, so the result belongs to account-1 while
        // the current account is account-2. The model drops it and clears the list to null.
        uploaded.onRead = { uploaded.scope = "account-2" }
        model.refreshUploadedGames()
        idle()
        assertNull(model.state.value.uploadedGames)
    }
}
