package dev.obnofen.feature.gamecenter

/** What holds focus on the catalog page. */
sealed interface CatalogFocusTarget {
    data class Navigation(val key: String) : CatalogFocusTarget
    data object SearchField : CatalogFocusTarget
    data class Game(val index: Int) : CatalogFocusTarget
}

/** What holds focus on the uploaded / Baidu self-stored page. */
sealed interface UploadedFocusTarget {
    data class Rail(val key: String) : UploadedFocusTarget
    data class Game(val index: Int) : UploadedFocusTarget
    data object EmptyState : UploadedFocusTarget
}

/** What holds focus in the game detail overlay, in moveDetailFocus order. */
sealed interface DetailFocusTarget {
    data object Back : DetailFocusTarget
    data object Video : DetailFocusTarget
    data class GalleryImage(val index: Int) : DetailFocusTarget
    data object PrimaryAction : DetailFocusTarget
    data class Profile(val index: Int) : DetailFocusTarget
}
