/*
 * Game identifier checked on construction: 8 to 64 lowercase letters, digits, '.', '_' or '-',
 * starting with a letter or digit. toString returns the bare value.
 */
package dev.obnofen.core.model

@JvmInline
value class GameId(val value: String) {
    init {
        require(ID_PATTERN.matches(value)) { "GameId must be a lowercase canonical identifier" }
    }

    override fun toString(): String = value

    private companion object {
        private val ID_PATTERN = Regex("[a-z0-9][a-z0-9._-]{7,63}")
    }
}
