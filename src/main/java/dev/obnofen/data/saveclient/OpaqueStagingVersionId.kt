/*
 * Holds a staging version id that requireOpaque checks against a limit of 255 at construction; it
 * is exposed only through use() and masked in toString().
 */
package dev.obnofen.data.saveclient

class OpaqueStagingVersionId(value: String) {
  private val rawValue = requireOpaque("Staging version id", value, 255)

  fun <R> use(block: (String) -> R): R = block(rawValue)

  override fun toString(): String = "<opaque-staging-version-id>"
}
