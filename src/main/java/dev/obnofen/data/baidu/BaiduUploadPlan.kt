/*
 * Holds an upload's relative path, byte length and copied per-part MD5 list, checking on
 * construction that each 4 MiB part has one valid MD5.
 */
package dev.obnofen.data.baidu

/**
 * Upload plan holding one MD5 per 4 MiB part.
 */
public class BaiduUploadPlan(
    public val relativePath: String,
    /** Upload length in bytes. */
    public val sizeBytes: Long,
    partMd5: List<String>,
) {
    public val partMd5: List<String> = partMd5.toList()

    init {
        // Ceiling division: 4194304 bytes gives 1 part, 4194305 gives 2.
        val expectedParts = ((sizeBytes - 1L) / 4194304L) + 1L
        if (sizeBytes <= 0L || sizeBytes > 1099511627776L || partMd5.size != expectedParts.toInt()) {
            fail(BaiduFailureCode.INVALID_ARGUMENT)
        }
        partMd5.forEach { requireMd5(it) }
    }

    override fun toString(): String = "BaiduUploadPlan([REDACTED])"

    public companion object
}
