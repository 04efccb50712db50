/*
 * Hides a staging object key, which is reachable only through use() and masked in toString().
 */
package dev.obnofen.data.saveclient

class OpaqueStagingObjectKey(private val rawValue: String) {
  fun <R> use(block: (String) -> R): R = block(rawValue)

  override fun toString(): String = "<opaque-staging-object-key>"
}
