/*
 * Sorts archive directories deepest first by counting '/' in each relative path, so "a/b/c" (two)
 * precedes "a" (none).
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.archive.ArchiveDirectory

private class ApplyTimestampsComparator: Comparator<ArchiveDirectory> {
    override fun compare(first: ArchiveDirectory, second: ArchiveDirectory): Int {
        return compareValues(second.relativePath.value.count { it == '/' }, first.relativePath.value.count { it == '/' })
    }
}
