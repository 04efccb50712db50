package dev.obnofen.feature.membership

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Fixed literal rather than a string resource, so it is never translated; padding sets its badge
 * size.
 */
internal val membershipHomeBrandWatermark: @Composable () -> Unit = {
  Text(
    "W+",
    modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
    fontWeight = FontWeight.Black,
    style = MaterialTheme.typography.labelLarge,
  )
}
