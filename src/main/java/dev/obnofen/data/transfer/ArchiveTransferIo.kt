package dev.obnofen.data.transfer

/**
 * Masking drops sign extension, so each byte becomes two lowercase hex digits; byte -1 gives "ff".
 */
internal fun ByteArray.toLowerHex(): String = joinToString("") { byte ->
    (byte.toInt() and 0xff).toString(16).padStart(2, '0')
}

/**
 * SHA-256 over each part's text, every part prefixed by its UTF-8 length so that no two part lists
 * give the same input; the same parts always give the same lowercase hex digest.
 */
internal fun stableTransferDigest(vararg parts: Any): String {
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    parts.forEach { part ->
        val bytes = part.toString().toByteArray(Charsets.UTF_8)
        digest.update(java.nio.ByteBuffer.allocate(4).putInt(bytes.size).array())
        digest.update(bytes)
    }
    return digest.digest().toLowerHex()
}
