package br.com.velririx.m3u

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * Renders one series cell; clicking hands the whole entry to onOpenSeries.
 */
private class SeriesCardItem(
    private val items: List<SeriesEntry>,
    private val cardWidth: Dp,
    private val onOpenSeries: (SeriesEntry) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        CatalogPosterCard(
            title = entry.name,
            subtitle = "${entry.seasonCount} temporadas · ${entry.episodeCount} episódios",
            logo = entry.logo,
            badge = "SÉRIE",
            cardWidth = cardWidth,
            onClick = { onOpenSeries(entry) },
        )
    }
}
