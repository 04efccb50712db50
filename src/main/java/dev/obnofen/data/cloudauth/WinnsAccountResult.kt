package dev.obnofen.data.cloudauth

sealed interface WinnsAccountResult {
    data class Success(val value: WinnsAccountState) : WinnsAccountResult
    data class Failure(val failure: WinnsAccountFailure) : WinnsAccountResult
}
