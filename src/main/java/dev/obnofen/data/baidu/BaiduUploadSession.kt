/*
 * Tracks one upload against its plan: finished part numbers go into a concurrent set, and a
 * volatile field publishes the located upload endpoint across threads.
 */
package dev.obnofen.data.baidu

import java.util.concurrent.ConcurrentHashMap

/**
 * Upload state bound to one plan.
 */
public class BaiduUploadSession internal constructor(
    internal val owner: Any,
    internal val plan: BaiduUploadPlan,
    internal val uploadId: String?,
    public val requiredParts: Set<Int>,
    public val rapidUpload: Boolean,
) {
    internal val completedParts: MutableSet<Int> = ConcurrentHashMap.newKeySet<Int>()

    @Volatile
    internal var locatedUploadEndpoint: BaiduLocatedUploadEndpoint? = null

    override fun toString(): String = "BaiduUploadSession([REDACTED])"
}
