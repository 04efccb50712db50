/*
 * Game group identifier checked on construction: 3 to 64 characters of lowercase letters, digits,
 * '.', '_' or '-'. The first character must be a letter or digit.
 */
package dev.obnofen.core.model

@JvmInline
value class GameGroupId(val value: String) {
    init {
        require(ID_PATTERN.matches(value)) { "Invalid game group id" }
    }

    companion object {
        private val ID_PATTERN = Regex("[a-z0-9][a-z0-9._-]{2,63}")
    }
}
