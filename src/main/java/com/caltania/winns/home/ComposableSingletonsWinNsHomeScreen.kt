package com.caltania.winns.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One shared instance of the dialog content, held in an object instead of rebuilt each call.
 */
object ComposableSingletonsWinNsHomeScreen {
  // Content of the handheld dialog frame telling the user that winNS only moves to the background.
  internal val backgroundNotice: @Composable ColumnScope.() -> Unit = {
    Text(text = "winNS 将留在后台，不会关闭游戏或清除数据。这不是关机或结束游戏。")
  }
}
