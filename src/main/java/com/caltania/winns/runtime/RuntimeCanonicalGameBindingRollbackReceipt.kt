package com.caltania.winns.runtime

/** Before-state needed to undo this binding. */
data class RuntimeCanonicalGameBindingRollbackReceipt(
    val targetId: String,
    val boundIdentity: RuntimeCanonicalGameIdentity,
    val previousCanonicalGameId: String?,
    val previousCompatibilityGroup: String?,
    val previousProvider: String?,
    val previousExternalId: String?,
)
