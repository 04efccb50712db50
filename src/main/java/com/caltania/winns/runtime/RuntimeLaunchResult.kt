package com.caltania.winns.runtime

sealed interface RuntimeLaunchResult {
    data object Dispatched : RuntimeLaunchResult

    data class Rejected(val reason: String) : RuntimeLaunchResult
}
