/*
 * Shows the local time as HH:mm text that updates on each minute boundary, via a produceState
 * coroutine that is restarted when the clock changes and sleeps until the next whole epoch minute.
 */
package dev.obnofen.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import java.time.Clock
import java.time.Instant
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

private val HandheldClockFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

@Composable
fun rememberCurrentLocalTime(clock: Clock = Clock.systemDefaultZone()): LocalTime {
    val currentTime by produceState(LocalTime.now(clock), clock) {
        while (true) {
            // This is recomputed from the clock on every pass, so a late wake-up does not shift
            // later updates off the minute.
            delay(millisUntilNextMinute(clock.instant()))
            value = LocalTime.now(clock)
        }
    }
    return currentTime
}

@Composable
fun HandheldMinuteClock(
    modifier: Modifier = Modifier,
    clock: Clock = Clock.systemDefaultZone(),
) {
    Text(
        text = rememberCurrentLocalTime(clock).format(HandheldClockFormatter),
        modifier = modifier,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

internal fun millisUntilNextMinute(now: Instant): Long {
    // mod keeps this in 0..59_999; for example, 125_000 ms gives 5_000, so 55_000 is returned, and
    // an exact boundary waits a full minute.
    val millisIntoMinute = now.toEpochMilli().mod(60_000L)
    return 60_000L - millisIntoMinute
}
