/*
 * Function object that clears the Baidu token store on every call.
 */
package com.caltania.winns.backup

import dev.obnofen.data.cloudauth.AndroidBaiduTokenStore

internal class BaiduTokenClear(
    private val store: AndroidBaiduTokenStore,
) : () -> Unit {
    override fun invoke() {
        store.clear()
    }
}
