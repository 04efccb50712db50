/*
 * Contract that AtomicBinaryRecordStore uses to key, version and serialize one record type.
 */
package dev.obnofen.data.backup

interface BinaryRecordCodec<T : Any> {
    val typeId: String
    fun recordKey(value: T): String
    fun revision(value: T): Long
    fun encode(value: T): ByteArray
    fun decode(bytes: ByteArray): T
}
