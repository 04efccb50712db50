/*
 * Bounds how much one save run may scan and copy, and how big its chunks and buffers are. The init
 * block rejects inconsistent combinations when the object is built.
 */
package dev.obnofen.data.save.scan

data class SaveExecutionLimits(
    val maximumPlans: Int = 64,
    val maximumTotalEntries: Int = 100_000,
    val maximumFileBytes: Long = 512L * 1024 * 1024 * 1024,
    val maximumTotalBytes: Long = 1024L * 1024 * 1024 * 1024,
    val blobChunkBytes: Int = 8 * 1024 * 1024,
    val ioBufferBytes: Int = 1024 * 1024,
) {
    init {
        // The default of 100_000 total entries is already the highest value allowed.
        require(maximumPlans in 1..10_000 && maximumTotalEntries in 1..100_000) {
            "Save execution count limits are invalid"
        }
        require(maximumFileBytes > 0L && maximumTotalBytes >= maximumFileBytes) {
            "Save execution byte limits are invalid"
        }
        require(blobChunkBytes in 4096..1_073_741_824) {
            "Save blob chunk size is invalid"
        }
        require(ioBufferBytes in 4096..16_777_216) { "Save I/O buffer size is invalid" }
        // A file may span at most 100_000 chunks. With the default 8 MiB chunk that is
        // 838,860,800,000 bytes, so the 512 GiB default file limit passes.
        require(maximumFileBytes <= blobChunkBytes.toLong() * 100_000L) {
            "Save file limit cannot exceed the manifest extent limit"
        }
    }
}
