/*
 * Renders one library tile by stacking layers in a Box: a gradient chosen from the game id fills
 * the card, then the cover image, then badges, a bottom shade with a one-line title, and a
 * compatibility dot are drawn over it in declaration order. LibraryGameCard wires the focus
 * surface so that gaining focus calls onFocused, a click calls onClick, and a long press or the
 * menu key both call onOptions. GameBadges picks which Canvas-drawn badges appear, while
 * coverBrush and color() turn item data into colors.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.AsyncGameImage
import dev.obnofen.core.designsystem.FocusedSurface
import dev.obnofen.core.designsystem.HandheldFocusTreatment
import dev.obnofen.feature.library.CompatibilityTone
import dev.obnofen.feature.library.GameItemUi

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Six three-stop gradients; coverBrush indexes this list by key hash, so the same id always maps
 * to the same palette.
 */
private val CoverPalettes = listOf(
    listOf(Color(0xFF00C3E3), Color(0xFF28507B), Color(0xFF211A3E)),
    listOf(Color(0xFFE94B64), Color(0xFF80284D), Color(0xFF1B1838)),
    listOf(Color(0xFFF7B53B), Color(0xFFE45C3A), Color(0xFF3E2440)),
    listOf(Color(0xFF70C35A), Color(0xFF198A72), Color(0xFF123C55)),
    listOf(Color(0xFF8D68D8), Color(0xFF4858B0), Color(0xFF18234D)),
    listOf(Color(0xFF44A8E4), Color(0xFF206A9C), Color(0xFF112A48)),
)

@Composable
fun LibraryGameCard(
    item: GameItemUi,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    onOptions: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used only in the semantics description, so a screen reader hears the title and the
    // compatibility label together.
    val compatibilityLabel = item.compatibility.libraryLabel()
    FocusedSurface(
        onClick = onClick,
        modifier = modifier
            .testTag("obnofen-library-game-${item.id.value}")
            .onFocusChanged {
                // onFocusChanged also fires when focus is lost; this check limits onFocused to
                // gains of focus.
                if (it.isFocused) {
                    onFocused()
                }
            }
            .semantics { contentDescription = "${item.title}, $compatibilityLabel" },
        treatment = HandheldFocusTreatment.ARTWORK,
        onLongClick = onOptions,
        onMenuKey = onOptions,
        shape = MaterialTheme.shapes.extraSmall,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // The gradient sits under the image, so a null or unloaded cover still shows the palette
        // instead of the plain surface color.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(coverBrush(item.id.value)),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null coverUrl is passed as an empty model. The trailing content draws the title's
            // first letter in upper case, so "zelda" shows "Z", and an empty title shows nothing.
            AsyncGameImage(
                model = item.coverUrl ?: "",
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = item.title.take(1).uppercase(),
                        color = Color.White.copy(alpha = .92f),
                        style = MaterialTheme.typography.displayLarge,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
            // Declared after the image so the badges draw above the artwork in the top-end corner.
            GameBadges(
                item = item,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp),
            )
            // A 32dp dark fade placed before the title Text, so the white title stays readable on
            // bright covers.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(32.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = .86f)),
                        ),
                    ),
            )
            Text(
                text = item.title,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(horizontal = 7.dp, vertical = 6.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Drawn last, so the dot stays above the shade and title in the bottom-end corner.
            Canvas(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(7.dp)
                    .size(7.dp),
            ) {
                drawCircle(item.compatibilityTone.color())
            }
        }
    }
}

@Composable
private fun GameBadges(
    item: GameItemUi,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The star is added first, so when both badges apply it sits left of the missing-content
        // mark with a 4dp gap; if neither applies, the Row is empty.
        if (item.favorite) {
            FavoriteBadge()
        }
        if (!item.importedCopyPresent) {
            MissingContentBadge()
        }
    }
}

@Composable
private fun FavoriteBadge() {
    Canvas(Modifier.size(22.dp)) {
        drawCircle(Color.Black.copy(alpha = .72f))
        // Five-pointed star: even vertices on the outer radius, odd ones on the inner radius.
        val path = Path()
        repeat(10) { index ->
            val angle = -PI / 2 + index * PI / 5
            val mult = if (index % 2 == 0) .31f else .14f
            val radius = size.minDimension * mult
            val point = Offset(
                center.x + (cos(angle) * radius).toFloat(),
                center.y + (sin(angle) * radius).toFloat(),
            )
            if (index == 0) {
                path.moveTo(point.x, point.y)
            } else {
                path.lineTo(point.x, point.y)
            }
        }
        // Closing joins the tenth vertex back to the top point, so the filled star has no gap.
        path.close()
        drawPath(path, Color(0xFFFFD54A))
    }
}

@Composable
private fun MissingContentBadge() {
    Canvas(Modifier.size(22.dp)) {
        drawCircle(Color.Black.copy(alpha = .72f))
        // An exclamation mark: a rounded stroke from 25% to 58% of the height, then a small dot at
        // 73%.
        drawLine(
            color = Color(0xFFFF8B82),
            start = Offset(center.x, size.height * .25f),
            end = Offset(center.x, size.height * .58f),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
        drawCircle(
            color = Color(0xFFFF8B82),
            radius = 1.3.dp.toPx(),
            center = Offset(center.x, size.height * .73f),
        )
    }
}

// Picks a stable palette for the given key from its hash.
private fun coverBrush(key: String): Brush {
    // Masking with Int.MAX_VALUE clears the sign bit, so a negative hash still yields a valid
    // index. For example, a hash of -7 becomes 2147483641, and 2147483641 % 6 = 1.
    val palette = CoverPalettes[(key.hashCode() and Int.MAX_VALUE) % CoverPalettes.size]
    return Brush.linearGradient(palette)
}

/**
 * Because this when is an expression, it must cover every tone, so a new tone needs a color here
 * before the file compiles.
 */
private fun CompatibilityTone.color(): Color = when (this) {
    CompatibilityTone.POSITIVE -> Color(0xFF62E6B5)
    CompatibilityTone.CAUTION -> Color(0xFFFFCC66)
    CompatibilityTone.NEGATIVE -> Color(0xFFFF8B82)
    CompatibilityTone.NEUTRAL -> Color(0xFFB6C1C8)
}
