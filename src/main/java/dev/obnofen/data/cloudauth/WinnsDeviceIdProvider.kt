/*
 * Single-method source of a device id, which may throw IOException.
 */
package dev.obnofen.data.cloudauth

import java.io.IOException

fun interface WinnsDeviceIdProvider { @Throws(IOException::class) fun getOrCreateDeviceId(): String }
