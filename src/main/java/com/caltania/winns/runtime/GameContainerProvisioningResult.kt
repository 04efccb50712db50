package com.caltania.winns.runtime

sealed interface GameContainerProvisioningResult {
    data class Ready(val targetId: String) : GameContainerProvisioningResult

    data class Rejected(val reason: String) : GameContainerProvisioningResult
}
