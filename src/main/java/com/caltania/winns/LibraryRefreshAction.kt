/*
 * Suspends while the activity's game library refreshes.
 */
package com.caltania.winns

internal class LibraryRefreshAction(
    private val activity: WinNsActivity,
) {
    suspend operator fun invoke() {
        activity.gameLibrary.refresh()
    }
}
