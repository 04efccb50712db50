/*
 * Gives fixed focus IDs for the captures screen's action buttons, and builds per-artifact IDs from
 * the artifact id's value under a shared prefix.
 */
package dev.obnofen.feature.captures

import dev.obnofen.core.model.ArtifactId
import dev.obnofen.input.controller.FocusId

object CapturesFocusIds {
    val Filter = FocusId("captures/actions/filter")
    val Delete = FocusId("captures/actions/delete")
    val Back = FocusId("captures/actions/back")
    val Open = FocusId("captures/actions/open")
    fun artifact(id: ArtifactId) = FocusId("captures/artifacts/${id.value}")
}
