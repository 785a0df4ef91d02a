package br.com.velririx.m3u

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * Renders one series card; clicking hands the whole entry to onOpenSeries.
 */
@Composable
internal fun SeriesPosterCard(
    entry: SeriesEntry,
    cardWidth: Dp,
    onOpenSeries: (SeriesEntry) -> Unit,
) {
    CatalogPosterCard(
        title = entry.name,
        subtitle = "${entry.seasonCount} temporadas · ${entry.episodeCount} episódios",
        logo = entry.logo,
        badge = "SÉRIE",
        width = cardWidth,
        onClick = { onOpenSeries(entry) },
    )
}
