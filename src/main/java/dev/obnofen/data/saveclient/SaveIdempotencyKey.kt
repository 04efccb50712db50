/*
 * Wraps an idempotency key string that must be 8 to 128 letters, digits or ._:@/- characters.
 */
package dev.obnofen.data.saveclient

@JvmInline
public value class SaveIdempotencyKey(public val value: String) {
  init {
    require(Regex("[A-Za-z0-9._:@/-]{8,128}").matches(value)) {
      "Idempotency key must contain 8 to 128 safe characters"
    }
  }
}
