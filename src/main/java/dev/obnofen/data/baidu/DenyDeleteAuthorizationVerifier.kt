/*
 * Singleton verifier whose availability is exactly the interface's default value; it overrides
 * nothing else.
 */
package dev.obnofen.data.baidu

import dev.obnofen.core.backup.provider.ArchiveDeleteAuthorizationVerifier

internal object DenyDeleteAuthorizationVerifier : ArchiveDeleteAuthorizationVerifier {
    override val available: Boolean get() = super.available
}
