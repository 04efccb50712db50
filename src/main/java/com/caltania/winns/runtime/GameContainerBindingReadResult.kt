package com.caltania.winns.runtime

sealed interface GameContainerBindingReadResult {
    data class Ready(val snapshot: GameContainerBindingSnapshot) : GameContainerBindingReadResult

    data class Unavailable(val reason: String) : GameContainerBindingReadResult
}
