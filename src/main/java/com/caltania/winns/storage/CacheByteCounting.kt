/*
 * Adds byte counts, capping at Long.MAX_VALUE instead of overflowing.
 */
package com.caltania.winns.storage

internal fun Long.addCacheBytes(extra: Long): Long = if (Long.MAX_VALUE - this >= extra) this + extra else Long.MAX_VALUE
