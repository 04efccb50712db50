/*
 * Writes big-endian primitives, length-prefixed UTF-8 strings, flag-prefixed nullables, enum names
 * and counted lists, in the exact layout BinaryReader reads back.
 */
package dev.obnofen.data.backup

import java.io.DataOutputStream

internal class BinaryWriter(private val output: DataOutputStream) {
    fun int(value: Int) { output.writeInt(value) }
    fun long(value: Long) { output.writeLong(value) }
    fun bool(value: Boolean) { output.writeBoolean(value) }
    fun enum(value: Enum<*>) { text(value.name) }
    fun text(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // This IllegalArgumentException is what AtomicBinaryRecordStore.store turns into
        // Rejected(INVALID_RECORD).
        if (bytes.size > 65536) throw IllegalArgumentException("Persistence string is too large")
        int(bytes.size); output.write(bytes)
    }
    fun nullableText(value: String?) { bool(value != null); if (value != null) text(value) }
    fun nullableLong(value: Long?) { bool(value != null); if (value != null) long(value) }
    /**
     * No count limit applies on write; the matching BinaryReader.list call enforces maximumLength
     * on read.
     */
    fun <T> list(values: Collection<T>, write: BinaryWriter.(T) -> Unit) { int(values.size); values.forEach { write(it) } }
    fun flush() { output.flush() }
}
