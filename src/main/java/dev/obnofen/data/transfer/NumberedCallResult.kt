package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ProviderCallResult

// Tags a provider call result with the number of the part it belongs to.
internal class NumberedCallResult<T>(
    private val number: Int
) : suspend (ProviderCallResult<T>) -> Pair<Int, ProviderCallResult<T>> {
    /**
     * Pairing lets callers match each result to its part, whatever the completion order.
     */
    override suspend fun invoke(result: ProviderCallResult<T>): Pair<Int, ProviderCallResult<T>> = number to result
}
