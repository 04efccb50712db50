/*
 * Lets path classification be swapped out, away from the real filesystem.
 */
package com.caltania.winns.save

import java.nio.file.Path

fun interface SavePathProbe {
    fun inspect(path: Path): SavePathNode
}
