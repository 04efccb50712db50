package dev.obnofen.core.designsystem

class IndexedItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    // Every item has a null content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // The result is discarded, so out-of-range indices still throw here.
        items[index]
        return null
    }
}
