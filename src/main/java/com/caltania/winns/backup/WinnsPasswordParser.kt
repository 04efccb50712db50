/*
 * Function object that turns a character sequence into a WinnsPassword by calling the injected
 * companion's from.
 */
package com.caltania.winns.backup

import dev.obnofen.data.cloudauth.WinnsPassword

internal class WinnsPasswordParser(
    private val companion: WinnsPassword.Companion,
) : (CharSequence) -> WinnsPassword {
    override fun invoke(text: CharSequence): WinnsPassword = companion.from(text)
}
