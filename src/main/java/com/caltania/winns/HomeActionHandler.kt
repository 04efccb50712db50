/*
 * Function object that forwards every home screen UI action unchanged to the home view model's
 * onAction.
 */
package com.caltania.winns

import com.caltania.winns.home.WinNsHomeUiAction
import com.caltania.winns.home.WinNsHomeViewModel

class HomeActionHandler(
    private val viewModel: WinNsHomeViewModel,
) : (WinNsHomeUiAction) -> Unit {
    override fun invoke(action: WinNsHomeUiAction) {
        viewModel.onAction(action)
    }
}
