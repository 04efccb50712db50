/*
 * Function object that reads the current Baidu account's opaque id from the token store; a null id
 * passes through.
 */
package com.caltania.winns.backup

import dev.obnofen.data.cloudauth.AndroidBaiduTokenStore

internal class BaiduAccountIdReader(
    private val store: AndroidBaiduTokenStore,
) : () -> String? {
    override fun invoke(): String? = store.currentAccountOpaqueId()
}
