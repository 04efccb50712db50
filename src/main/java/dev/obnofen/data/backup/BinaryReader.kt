/*
 * Reads what BinaryWriter writes: big-endian primitives, length-prefixed UTF-8 strings,
 * flag-prefixed nullables, enum names and counted lists. Bad lengths, bad text or unknown enum
 * names throw RecordDecodeException through malformed, which decodePayload passes on unchanged.
 */
package dev.obnofen.data.backup

import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

internal class BinaryReader(private val input: DataInputStream) {
    fun int(): Int = input.readInt()
    fun long(): Long = input.readLong()
    fun bool(): Boolean = input.readBoolean()
    fun text(): String {
        val length = int()
        // The cap matches BinaryWriter.text. The check comes before allocation, so a corrupt
        // length cannot demand a large array.
        if (length !in 0..65536) malformed("invalid string length")
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: Exception) {
            malformed("invalid UTF-8")
        }
    }
    /**
     * Reads one boolean flag, then the value only when the flag is true.
     */
    fun nullableText(): String? = if (bool()) text() else null
    fun nullableLong(): Long? = if (bool()) long() else null
    /**
     * Reads a name written by BinaryWriter.enum; a name the enum lacks is malformed.
     */
    inline fun <reified T : Enum<T>> enum(): T {
        val name = text()
        return enumValues<T>().firstOrNull { it.name == name } ?: malformed("unknown enum constant")
    }
    /**
     * The count is checked against maximumLength before the list is sized, so a corrupt count
     * fails as malformed instead of allocating.
     */
    fun <T> list(maximumLength: Int, read: BinaryReader.() -> T): List<T> {
        val count = int()
        if (count !in 0..maximumLength) malformed("invalid list count")
        return ArrayList<T>(count).also { list -> repeat(count) { list.add(read()) } }
    }
}
