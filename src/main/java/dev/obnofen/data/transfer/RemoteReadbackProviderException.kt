/*
 * Carries a failed range download's provider failure as an IOException.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ProviderFailure
import java.io.IOException

class RemoteReadbackProviderException(
    val failure: ProviderFailure,
) : IOException()
