package dev.obnofen.data.baidu

/**
 * Provides the access token used for Baidu requests.
 */
public fun interface BaiduTokenProvider {
    /**
     * Returns the current access token.
     */
    public fun currentToken(): BaiduAccessToken
}
