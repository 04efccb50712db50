/*
 * Draws the captures screen header: a fixed-height row holding an optional support button, the
 * screen title and a summary of the active filter and item count, with a thin divider line beneath
 * it. The summary gets its filter text from labelRes, which maps each CapturesFilter value to a
 * string resource. The row height comes from CapturesLayoutMetrics. Test tags mark the row, the
 * support entry, the summary and the divider.
 */
package dev.obnofen.feature.captures

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.obnofen.core.designsystem.HandheldButton

@Composable
internal fun CapturesHeader(
    filter: CapturesFilter,
    itemCount: Int,
    onSupportRequested: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(CapturesLayoutMetrics.HeaderHeight)
                .testTag("obnofen-captures-header"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The support button appears only when a callback is passed; with the default null,
            // the row holds just the title and the summary.
            onSupportRequested?.let { open ->
                HandheldButton(
                    text = stringResource(R.string.support_title),
                    onClick = open,
                    modifier = Modifier.testTag("captures-support-entry"),
                    primary = false,
                )
            }
            // weight(1f) gives the title all width left over after the button and summary, so a
            // long title is clipped to one line instead of pushing the summary out of the row.
            Text(
                text = stringResource(R.string.captures_title),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Normal,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = 20.sp,
                ),
            )
            // The summary resource is formatted with two arguments: the resolved label string for
            // the current filter, then the raw item count.
            Text(
                text = stringResource(
                    R.string.captures_header_summary,
                    stringResource(filter.labelRes()),
                    itemCount,
                ),
                modifier = Modifier.testTag("obnofen-captures-filter-count"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // This 1 dp box at 58% outline alpha is the divider; it sits below the fixed-height row,
        // adding to the header's total height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.58f))
                .testTag("obnofen-captures-header-rule"),
        )
    }
}

/**
 * The when has no else branch and must cover every CapturesFilter value, so a new filter value
 * won't compile until it gets a label here.
 */
fun CapturesFilter.labelRes(): Int =
    when (this) {
        CapturesFilter.ALL -> R.string.captures_filter_all
        CapturesFilter.SCREENSHOTS -> R.string.captures_filter_screenshots
        CapturesFilter.DIAGNOSTIC_REPORTS -> R.string.captures_filter_reports
    }
