/*
 * Checks that one page of save snapshots agrees with its paging totals.
 */
package dev.obnofen.data.saveclient

public class SaveSnapshotPage(
    items: List<SaveSnapshot>,
    public val page: Int,
    public val size: Int,
    private val totalItems: Long,
    private val totalPages: Int,
) {
    public val items: List<SaveSnapshot> = items.immutableList()

    init {
        require(page >= 0 && size in 1..100 && totalItems >= 0 && totalPages >= 0)
        require(this.items.size <= size)
        require(totalItems >= this.items.size)
        // totalPages must equal the rounded-up result of totalItems divided by size: 250 items at
        // size 100 gives (249 / 100) + 1 = 3 pages, and 0 items gives 0 pages.
        require((if (totalItems == 0L) 0L else ((totalItems - 1L) / size) + 1L) == totalPages.toLong())
        require(this.items.map { item -> item.snapshotId }.distinct().size == this.items.size)
    }
}
