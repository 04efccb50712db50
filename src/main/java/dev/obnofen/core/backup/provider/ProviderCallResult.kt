package dev.obnofen.core.backup.provider

/**
 * Outcome of one provider call: the value, or a classified provider failure.
 */
sealed interface ProviderCallResult<out T> {
    data class Success<out T>(val value: T) : ProviderCallResult<T>
    data class Failure(val failure: ProviderFailure) : ProviderCallResult<Nothing>
}
