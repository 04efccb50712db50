/*
 * Suspending wrapper that animates the pager, so it must be called from a coroutine.
 */
package dev.obnofen.feature.gamecenter

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
