package com.caltania.winns.runtime

/**
 * Automatic: no stored binding, the current target passed the checks. Explicit: the stored
 * binding's target. Rejected: launch stays blocked for the reason given.
 */
sealed interface GameContainerLaunchBinding {
    data class Automatic(val targetId: String) : GameContainerLaunchBinding

    data class Explicit(val targetId: String) : GameContainerLaunchBinding

    data class Rejected(val reason: String) : GameContainerLaunchBinding
}
