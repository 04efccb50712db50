/*
 * A single shared mutex serialises cloud mutations across callers.
 */
package com.caltania.winns.backup.archive

import kotlinx.coroutines.sync.Mutex

internal object BaiduCloudMutationGate {
    val mutex = Mutex()
}
