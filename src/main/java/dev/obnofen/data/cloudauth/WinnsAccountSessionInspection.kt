/*
 * The result of checking the stored session: none, unusable, or a usable signed-in account.
 */
package dev.obnofen.data.cloudauth

sealed interface WinnsAccountSessionInspection {
    data object Absent : WinnsAccountSessionInspection
    data object Invalid : WinnsAccountSessionInspection
    data class Usable(val account: WinnsAccountState.SignedIn) : WinnsAccountSessionInspection
}
