/*
 * Draws one focusable captures tile and wraps it as a grid cell. CaptureArtifactTile builds a
 * spoken description from the name, kind label and size. It registers the surface with the focus
 * coordinator under the artifact's focus id, and shows either the preview image or a thumbnail for
 * the kind. CapturesArtifactItem links focus and open events to captures actions and fixes the
 * tile's shape.
 */
package dev.obnofen.feature.captures

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import dev.obnofen.core.designsystem.AsyncGameImage
import dev.obnofen.core.designsystem.FocusedSurface
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldFocusTreatment
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.core.model.ArtifactId
import dev.obnofen.core.model.ArtifactKind

@Composable
internal fun CaptureArtifactTile(
    item: ArtifactItemUi,
    enabled: Boolean,
    focusCoordinator: HandheldFocusCoordinator,
    onFocused: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any kind other than CAPTURE is labelled as a diagnostic report.
    val typeLabel = stringResource(
        if (item.kind == ArtifactKind.CAPTURE) {
            R.string.captures_type_screenshot
        } else {
            R.string.captures_type_diagnostic_report
        },
    )
    val contentDescription = stringResource(
        R.string.captures_artifact_description,
        item.name,
        typeLabel,
        item.sizeLabel,
    )
    val focusTreatment = HandheldFocusTreatment.ARTWORK
    FocusedSurface(
        onClick = onOpen,
        treatment = focusTreatment,
        modifier = modifier
            .testTag(item.captureTileTag())
            .semantics { this.contentDescription = contentDescription }
            .handheldFocusTarget(CapturesFocusIds.artifact(item.id), focusCoordinator),
        enabled = enabled,
        onFocused = onFocused,
        shape = MaterialTheme.shapes.extraSmall,
        containerColor = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // Only captures with an image MIME type load previewUri; if loading fails, the fallback
        // shows the same thumbnail that other kinds get.
        if (item.kind == ArtifactKind.CAPTURE && item.mimeType.startsWith("image/")) {
            AsyncGameImage(
                model = item.previewUri,
                contentDescription = item.name,
                modifier = Modifier.fillMaxSize(),
                fallback = { CaptureThumbnail(kind = item.kind, modifier = Modifier.fillMaxSize()) },
            )
        } else {
            CaptureThumbnail(kind = item.kind, modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * The tag embeds the artifact id value, so UI tests can find each tile by its artifact.
 */
internal fun ArtifactItemUi.captureTileTag() = "obnofen-capture-tile-${id.value}"

/** One grid cell: focusing it selects the artifact, opening it asks for its details. */
@Composable
internal fun CapturesArtifactItem(
    item: ArtifactItemUi,
    enabled: Boolean,
    focusCoordinator: HandheldFocusCoordinator,
    selectedArtifactId: ArtifactId?,
    onAction: (CapturesUiAction) -> Unit,
) {
    // Focusing a tile that is already selected sends no action, so focusing it again does not
    // repeat ArtifactFocused.
    CaptureArtifactTile(
        item = item,
        enabled = enabled,
        focusCoordinator = focusCoordinator,
        onFocused = { if (item.id != selectedArtifactId) onAction(CapturesUiAction.ArtifactFocused(item.id)) },
        onOpen = { onAction(CapturesUiAction.DetailsRequested(item)) },
        // Grid cells have no height of their own; tiles take the landscape shape of a screenshot.
        modifier = Modifier.aspectRatio(16f / 9f),
    )
}
