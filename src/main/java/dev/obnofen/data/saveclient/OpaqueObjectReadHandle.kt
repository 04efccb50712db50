/*
 * Hides a read-handle string, which is reachable only through use() and masked in toString().
 */
package dev.obnofen.data.saveclient

class OpaqueObjectReadHandle(private val rawValue: String) {
  fun <R> use(block: (String) -> R): R = block(rawValue)

  override fun toString(): String = "<opaque-object-read-handle>"
}
