/*
 * Pairs a resolved value with an error message, and either field may be null.
 */
package com.caltania.winns.config

internal data class MutationResolution(
    val value: String?,
    val error: String?,
)
