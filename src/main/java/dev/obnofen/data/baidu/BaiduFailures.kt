/*
 * Throws a BaiduProviderException with the given failure code and never returns.
 */
package dev.obnofen.data.baidu

internal fun fail(code: BaiduFailureCode): Nothing = throw BaiduProviderException(code)
