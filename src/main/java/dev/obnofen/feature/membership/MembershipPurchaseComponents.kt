package dev.obnofen.feature.membership

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Drawn in onPrimary, so it is only readable on a primary-coloured surface; the text has no
 * background.
 */
internal val membershipSelectedMark: @Composable () -> Unit = {
  Text(
    "✓",
    modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
    color = MaterialTheme.colorScheme.onPrimary,
    fontWeight = FontWeight.Black,
  )
}

/**
 * Label comes from a string resource and is localized; onPrimary assumes a primary-filled
 * container.
 */
internal val membershipAlipayBadge: @Composable () -> Unit = {
  Text(
    stringResource(R.string.membership_alipay),
    modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
    color = MaterialTheme.colorScheme.onPrimary,
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.labelSmall,
  )
}
