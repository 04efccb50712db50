package com.caltania.winns.runtime

/** Binds a canonical game identity to a runtime target, with rollback. */
interface RuntimeCanonicalGameBindingPort {
    fun bind(
        target: RuntimeTarget,
        identity: RuntimeCanonicalGameIdentity,
    ): RuntimeCanonicalGameBindingResult

    /**
     * The receipt comes from a Bound result and holds the before-state to restore.
     */
    fun rollback(receipt: RuntimeCanonicalGameBindingRollbackReceipt): Boolean
}
