package dev.obnofen.feature.home

import androidx.annotation.StringRes
import dev.obnofen.input.controller.FocusId

/**
 * Pairs an icon and label with the HomeUiAction it sends.
 */
internal data class SystemAction(
  val icon: HomeSystemIcon,
  @StringRes val labelRes: Int,
  val tagSuffix: String,
  val focusId: FocusId,
  val action: HomeUiAction,
)
