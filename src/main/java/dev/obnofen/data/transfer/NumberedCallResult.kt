package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ProviderCallResult

// Tags a provider call result with the number of the part it belongs to.
private class NumberedCallResult(
    private val number: Int
) : suspend (ProviderCallResult) -> Pair<Int, ProviderCallResult> {
    /**
     * Pairing lets callers match each result to its part, whatever the completion order.
     */
    override suspend fun invoke(result: ProviderCallResult): Pair<Int, ProviderCallResult> = number to result
}
