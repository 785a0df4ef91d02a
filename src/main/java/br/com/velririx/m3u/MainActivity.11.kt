package br.com.velririx.m3u

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val Orange = Color(0xFFFF861A)

private fun selectedSeries(state: MutableState<SeriesEntry?>): SeriesEntry? = state.value

private fun selectSeries(state: MutableState<SeriesEntry?>, value: SeriesEntry?) {
    state.value = value
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readBoolState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Int.MIN_VALUE marks "no season selected": going back from the season list leaves the series.
private fun resetSeriesNavigation(selectedSeason: MutableIntState, selectedSeries: MutableState<SeriesEntry?>) {
    // The check must come before the reset. From the season list (already MIN_VALUE) this clears
    // the series and returns to all series. From the episode list it only clears the season, so
    // each call moves back exactly one level.
    if (readIntState(selectedSeason) == Int.MIN_VALUE) selectSeries(selectedSeries, null)
    setIntState(selectedSeason, Int.MIN_VALUE)
}

/**
 * This runs the same one-level step back as resetSeriesNavigation.
 */
private fun resetSeasonNavigation(selectedSeason: MutableIntState, selectedSeries: MutableState<SeriesEntry?>) {
    if (readIntState(selectedSeason) == Int.MIN_VALUE) selectSeries(selectedSeries, null)
    setIntState(selectedSeason, Int.MIN_VALUE)
}

@Composable
private fun RowScope.seasonBackLabel(selectedSeason: MutableIntState) {
    // The label names the level the back action leads to, so it matches the reset functions.
    Text(
        if (readIntState(selectedSeason) != Int.MIN_VALUE) "‹ Temporadas" else "‹ Todas as séries",
        color = Orange,
        maxLines = 1
    )
}

private fun LazyListScope.seriesNavigationItems(
    seriesGroups: SnapshotStateList<SeriesEntry>,
    seriesSeasons: SnapshotStateList<SeriesSeason>,
    seriesEpisodes: SnapshotStateList<Channel>,
    selectedSeries: MutableState<SeriesEntry?>,
    collapsed: Boolean,
    onToggleSidebar: () -> Unit,
    selectedSeason: MutableIntState,
    compactSeries: Boolean,
    onToggleBookmark: (Any) -> Unit,
    bookmarks: Set<Any>,
    onPlay: (Any) -> Unit,
    episodesMode: MutableState<Boolean>
) {
    // The level shown follows the state: with no series it lists series, with a series but no
    // season it lists seasons, and with both it lists that season's episodes.
    if (selectedSeries(selectedSeries) == null) {
        // Lazy list keys must be unique, so two entries with the same group and name in
        // seriesGroups would make the list throw.
        items(
            count = seriesGroups.size,
            key = { index -> "${seriesGroups[index].group}:${seriesGroups[index].name}" },
            itemContent = {
                seriesEntryContent(
                    seriesGroups = seriesGroups,
                    item = it,
                    collapsed = collapsed,
                    onToggleSidebar = onToggleSidebar,
                    selectedSeason = selectedSeason,
                    selectedSeries = selectedSeries,
                    compactSeries = compactSeries,
                    onToggleBookmark = onToggleBookmark,
                    bookmarks = bookmarks
                )
            }
        )
    } else if (readIntState(selectedSeason) == Int.MIN_VALUE) {
        items(
            count = seriesSeasons.size,
            key = { index -> seriesSeasons[index].number },
            itemContent = {
                seasonContent(
                    seriesSeasons = seriesSeasons,
                    item = it,
                    selectedSeason = selectedSeason
                )
            }
        )
    } else {
        // Episodes are keyed by url, so duplicate urls in seriesEpisodes would make the list
        // throw.
        items(
            count = seriesEpisodes.size,
            key = { index -> seriesEpisodes[index].url },
            itemContent = {
                channelContent(
                    channels = seriesEpisodes,
                    item = it,
                    collapsed = collapsed,
                    onToggleSidebar = onToggleSidebar,
                    onPlay = onPlay,
                    compactSeries = compactSeries
                )
            }
        )
    }
    // The hint is focusable so D-pad navigation can reach it after the last item.
    if (readBoolState(episodesMode)) {
        item { Text("Nível: Episodios (Select = play, Prev = voltar)", color = GrayText, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp).focusable(true)) }
    }
}
