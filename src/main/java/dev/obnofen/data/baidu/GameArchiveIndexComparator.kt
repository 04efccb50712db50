/*
 * Orders remote game archive indexes by the natural order of their game id values.
 */
package dev.obnofen.data.baidu

import dev.obnofen.core.backup.provider.RemoteGameArchiveIndex

class GameArchiveIndexComparator : Comparator<RemoteGameArchiveIndex> {
    /**
     * Indexes with equal id values compare as zero, since no other field breaks the tie.
     */
    override fun compare(
        left: RemoteGameArchiveIndex,
        right: RemoteGameArchiveIndex,
    ): Int = left.gameId.value.compareTo(right.gameId.value)
}
