/*
 * Describes a single change to one runtime config field: replacing its value, turning one option
 * on or off, or setting a keyed parameter in a numbered group. Construction rejects blank option
 * values, blank keys and negative groups.
 */
package dev.obnofen.core.domain

sealed interface RuntimeConfigMutation {
    val field: RuntimeConfigField

    data class SetValue(
        override val field: RuntimeConfigField,
        val value: String,
    ) : RuntimeConfigMutation

    data class SetOption(
        override val field: RuntimeConfigField,
        val optionValue: String,
        val enabled: Boolean,
    ) : RuntimeConfigMutation {
        init {
            require(optionValue.isNotBlank())
        }
    }

    data class SetParameter(
        override val field: RuntimeConfigField,
        val group: Int,
        val key: String,
        val value: String,
    ) : RuntimeConfigMutation {
        init {
            require(group >= 0)
            require(key.isNotBlank())
        }
    }
}
