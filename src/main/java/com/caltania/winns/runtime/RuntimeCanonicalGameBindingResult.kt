/*
 * Outcome of binding: Bound keeps an internal receipt for rollback, and Rejected carries only a
 * reason message.
 */
package com.caltania.winns.runtime

sealed interface RuntimeCanonicalGameBindingResult {
    data class Bound(
        private val identity: RuntimeCanonicalGameIdentity,
        internal val rollbackReceipt: RuntimeCanonicalGameBindingRollbackReceipt,
    ) : RuntimeCanonicalGameBindingResult

    data class Rejected(val reason: String) : RuntimeCanonicalGameBindingResult
}
