/*
 * Identifies a leased session; only sessionId is readable outside, and the acquire time defaults
 * to construction time.
 */
package com.caltania.winns.runtime.session

data class RuntimeSessionLeaseInfo(
    val sessionId: String,
    private val targetId: String,
    private val targetTitle: String,
    private val runtimeFamily: String,
    private val acquiredAtEpochMillis: Long = System.currentTimeMillis(),
)
