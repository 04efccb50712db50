package dev.obnofen.data.baidu

/** Exact download host authority for cached downloads. */
data class BaiduCachedDownloadAuthority(
    val exactHost: String,
)
