/*
 * Holds a storage credential string that is readable only via use(); toString() prints a
 * placeholder instead.
 */
package dev.obnofen.data.saveclient

class OpaqueStorageCredential(private val rawValue: String) {
  fun <R> use(block: (String) -> R): R = block(rawValue)

  override fun toString(): String = "<opaque-storage-credential>"
}
