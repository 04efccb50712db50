package dev.obnofen.data.transfer

/**
 * Masking drops sign extension, so each byte becomes two lowercase hex digits; byte -1 gives "ff".
 */
internal fun ByteArray.toLowerHex(): String = joinToString("") { byte ->
    (byte.toInt() and 0xff).toString(16).padStart(2, '0')
}
