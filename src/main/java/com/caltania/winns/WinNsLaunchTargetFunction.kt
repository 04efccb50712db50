/*
 * Exposes the game library port's launchTarget as a suspend function value that takes a target
 * string.
 */
package com.caltania.winns

import com.caltania.winns.library.CaltaniaGameLibraryPort

private class WinNsLaunchTargetFunction(
    private val port: CaltaniaGameLibraryPort,
) : suspend (String) -> Unit {
    override suspend fun invoke(target: String) {
        port.launchTarget(target)
    }
}
