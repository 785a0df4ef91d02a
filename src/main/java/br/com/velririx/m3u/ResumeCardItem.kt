/*
 * Renders a saved playback entry as a poster card showing progress and the resume position, with
 * remove and play actions.
 */
package br.com.velririx.m3u

import android.text.format.DateUtils
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

@Composable
internal fun ResumeCard(
    entry: ResumeEntry,
    cardWidth: Dp,
    onRemoveResume: (ResumeEntry) -> Unit,
    onSelect: (Channel) -> Unit,
) {
    // Watched fraction clamped to 0..1; a non-positive duration yields 0, e.g. 30000 of 120000 ms
    // gives 0.25.
    val progress = if (entry.durationMs > 0) {
        (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f)
    } else 0f
    // Integer division drops partial seconds, e.g. 95000 ms becomes 95, shown as 01:35.
    val positionText = DateUtils.formatElapsedTime(entry.positionMs / 1000)
    CatalogPosterCard(
        title = entry.channel.title,
        subtitle = "Retomar em $positionText",
        logo = entry.channel.logo,
        badge = "RETOMAR",
        width = cardWidth,
        progress = progress,
        onRemove = { onRemoveResume(entry) },
        onClick = { onSelect(entry.channel) }
    )
}
