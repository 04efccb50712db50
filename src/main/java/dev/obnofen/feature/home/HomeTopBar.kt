/*
 * Draws the home screen's top status bar, with a player avatar and an optional title for the
 * focused action on the left, and a clock, wireless icon and battery status on the right. The
 * caller passes in the focused action's name and an optional avatar click handler. The avatar
 * tracks its own focus state and uses it to restyle its border.
 */
package dev.obnofen.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.obnofen.core.designsystem.HandheldMinuteClock
import dev.obnofen.core.designsystem.HandheldShellMetrics

@Composable
fun HomeStatusBar(
    focusedActionName: String? = null,
    onAvatarClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HandheldShellMetrics.statusHeight)
            .testTag("obnofen-status-home"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this group has a weight, so the right group is measured first and this one gets the
        // remaining width; with fill = false it shrinks to its content instead of stretching, and
        // a long title ellipsizes rather than pushing the clock off screen.
        Row(
            modifier = Modifier.weight(1f, fill = false),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PlayerAvatar(onClick = onAvatarClick)
            // Null, empty or whitespace-only names hide both the spacer and the title, leaving the
            // avatar alone; the check also smart-casts the name to a non-null String for Text.
            if (!focusedActionName.isNullOrBlank()) {
                Spacer(Modifier.width(10.dp))
                Text(
                    text = focusedActionName,
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleSmall,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("obnofen-home-focused-action-title"),
                )
            }
        }
        // The right group has no weight, so it always gets its full natural width, with 10dp
        // between the clock, icon and battery.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HandheldMinuteClock()
            HomeWirelessStatusIcon(Modifier.size(18.dp))
            HomeBatteryStatus()
        }
    }
}

@Composable
private fun PlayerAvatar(onClick: (() -> Unit)? = null) {
    val avatarDescription = stringResource(R.string.home_local_player)
    // This state is written only by onFocusChanged below and is read by the border width and
    // colour.
    var focused by remember { mutableStateOf(false) }
    // Clipping comes before background and border so the yellow fill is cut to the circle.
    Box(
        modifier = Modifier
            .size(32.dp)
            .testTag("obnofen-home-player-avatar")
            .clip(CircleShape)
            .background(Color(0xFFFFD13D))
            .border(
                width = if (focused) 2.5.dp else 1.5.dp,
                color = if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f),
                shape = CircleShape,
            )
            .semantics { contentDescription = avatarDescription }
            .onFocusChanged { focused = it.isFocused }
            .then(if (onClick != null) Modifier.clickable(onClick = onClick).focusable() else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // A 24dp glyph centred in the 32dp circle leaves a 4dp margin on each side.
        HomePlayerAvatarGlyph(Modifier.size(24.dp))
    }
}
