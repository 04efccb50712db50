/*
 * A map of open file channels whose iteration runs from the least to the most recently accessed
 * entry.
 */
package com.caltania.winns.backup.archive

import java.nio.channels.FileChannel
import java.nio.file.Path

internal class OpenChannelCache :
    LinkedHashMap<Path, FileChannel>(
        /* initialCapacity = */ 8,
        /* loadFactor = */ 0.75f,
        /* accessOrder = */ true,
    )
