package dev.obnofen.data.baidu

/**
 * Provides the access token used for Baidu requests.
 */
public fun interface BaiduTokenProvider {
    /**
     * Returns the current access token, or null when none is stored.
     */
    public fun currentToken(): BaiduAccessToken?
}
