package dev.obnofen.feature.backup

/**
 * Presentation model for a community container option in the container picker.
 * Represents UI state for container selection.
 */
data class CommunityContainerOptionUi(
  val containerId: Int,
  val name: String,
  val description: String,
  val isRecommended: Boolean,
) {
  init {
    // Construction throws IllegalArgumentException for a blank name or one longer than 128
    // characters.
    require(name.isNotBlank() && name.length <= 128)
  }
}
