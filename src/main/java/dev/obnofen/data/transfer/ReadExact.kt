package dev.obnofen.data.transfer

/**
 * Reads the whole target into memory; returns null if its size differs from [size]
 * or it ends before [size] bytes were read.
 */
internal suspend fun readExact(target: ResumableArchiveByteTarget, size: Int): ByteArray? {
    if (target.sizeBytes() != size.toLong()) return null
    val bytes = ByteArray(size)
    var offset = 0
    while (offset < size) {
        // A read may return fewer bytes than asked, so keep filling from the current offset.
        val count = target.read(offset.toLong(), bytes, offset, size - offset)
        // A zero or negative count means the target ended early.
        if (count <= 0) return null
        offset += count
    }
    return bytes
}
