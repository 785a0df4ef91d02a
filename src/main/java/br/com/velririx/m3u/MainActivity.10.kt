package br.com.velririx.m3u

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged

private val TextMain = Color(0xFFF5F6F7)

@Composable
private fun SeriesBrowser(
    identity: DeviceIdentity,
    group: String,
    favoritesOnly: Boolean,
    favoriteKeys: Set<String>,
    searchQuery: String,
    compact: Boolean,
    adultUnlocked: Boolean,
    requestedSeries: SeriesEntry?,
    openSeriesRequest: Int,
    modifier: Modifier = Modifier,
    onUnlock: () -> Unit,
    onToggleFavorite: (SeriesEntry) -> Unit,
    onSelectEpisode: (Channel) -> Unit
) {
    var selectedSeries by remember(group) { mutableStateOf<SeriesEntry?>(null) }
    // Int.MIN_VALUE means no season is selected
    var selectedSeason by remember(group) { mutableIntStateOf(Int.MIN_VALUE) }
    val listState = rememberLazyListState()
    // These lists are recreated whenever their filter or selection keys change. The effects below
    // refill them.
    val series = remember(group, favoritesOnly, favoriteKeys, searchQuery) { mutableStateListOf<SeriesEntry>() }
    val seasons = remember(selectedSeries, group) { mutableStateListOf<SeriesSeason>() }
    val episodes = remember(selectedSeries, selectedSeason, group) { mutableStateListOf<Channel>() }
    // This holds the episode count while a season is open and the series count otherwise. Paging
    // compares it with the size of whichever list is showing.
    var total by remember(selectedSeries, selectedSeason, group) { mutableIntStateOf(0) }
    var loadingMore by remember(selectedSeries, selectedSeason, group) { mutableStateOf(false) }

    // Keyed on the request counter, so asking for the same series again still reopens it as long
    // as the counter changes. A counter of zero or less never opens anything.
    LaunchedEffect(openSeriesRequest) {
        requestedSeries?.let { entry ->
            if (openSeriesRequest > 0) {
                selectedSeries = entry
                selectedSeason = Int.MIN_VALUE
            }
        }
    }

    // Back first leaves the season, then the series. The handler is disabled at the top level so
    // the system back action applies there.
    BackHandler(enabled = selectedSeries != null || selectedSeason != Int.MIN_VALUE) {
        if (selectedSeason != Int.MIN_VALUE) selectedSeason = Int.MIN_VALUE else selectedSeries = null
    }

    LaunchedEffect(group, favoritesOnly, favoriteKeys, searchQuery) {
        series.clear()
        total = retryDatabaseLock { seriesCount(identity, group, searchQuery, favoritesOnly, favoriteKeys) }
        series.addAll(
            retryDatabaseLock { seriesList(identity, group, searchQuery, favoritesOnly, favoriteKeys) }
        )
        // The list is replaced from the top, so the old scroll position would point past or into
        // unrelated rows.
        listState.scrollToItem(0)
    }

    LaunchedEffect(group, selectedSeries) {
        seasons.clear()
        episodes.clear()
        selectedSeries?.let { entry ->
            seasons.addAll(retryDatabaseLock { loadSeasons(identity, entry) })
        }
        listState.scrollToItem(0)
    }

    LaunchedEffect(group, selectedSeries, selectedSeason) {
        episodes.clear()
        val entry = selectedSeries ?: return@LaunchedEffect
        // Without a chosen season, episodes stay empty and no count is queried.
        if (selectedSeason == Int.MIN_VALUE) return@LaunchedEffect
        total = retryDatabaseLock { countEpisodes(identity, searchQuery, entry, selectedSeason) }
        episodes.addAll(
            retryDatabaseLock { loadEpisodes(identity, searchQuery, entry, selectedSeason) }
        )
        listState.scrollToItem(0)
    }

    LaunchedEffect(group, selectedSeries, selectedSeason, listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                if (loadingMore || lastVisible < 0) return@collect
                // Paging starts once the last visible row is within 8 rows of the end. With 120
                // rows loaded, index 112 or higher triggers the next page.
                val nearBottom = lastVisible >= listState.layoutInfo.totalItemsCount - 8
                if (!nearBottom) return@collect
                // This flag stops a second page request while one is in flight, because the
                // collector fires on every change of the last visible index.
                loadingMore = true
                when {
                    selectedSeries == null && series.size < total -> {
                        val page = retryDatabaseLock {
                            seriesList(
                                identity,
                                group,
                                searchQuery,
                                favoritesOnly,
                                favoriteKeys,
                                limit = 120,
                                offset = series.size
                            )
                        }
                        // Offset paging can return rows already shown when the data shifts between
                        // queries, so entries whose key is already present are dropped.
                        series.addAll(page.filter { entry -> series.none { it.key == entry.key } })
                    }
                    // With a series open but no season chosen, the list shows seasons, which load
                    // in one call and never page.
                    selectedSeries != null && selectedSeason == Int.MIN_VALUE -> Unit
                    selectedSeries != null && episodes.size < total -> {
                        val page = retryDatabaseLock {
                            loadEpisodes(
                                identity,
                                searchQuery,
                                selectedSeries!!,
                                selectedSeason,
                                limit = 120,
                                offset = episodes.size
                            )
                        }
                        // Episodes are deduplicated by URL for the same reason as series are by
                        // key.
                        episodes.addAll(page.filter { entry -> episodes.none { it.url == entry.url } })
                    }
                }
                loadingMore = false
            }
    }

    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (selectedSeries != null) {
                TextButton(
                    onClick = {
                        if (selectedSeason != Int.MIN_VALUE) selectedSeason = Int.MIN_VALUE else selectedSeries = null
                    }
                ) { seasonButtonContent(selectedSeason) }
            }
            Text(
                text = when {
                    selectedSeries == null -> "SÉRIES · $total títulos"
                    selectedSeason == Int.MIN_VALUE -> selectedSeries!!.name
                    // Season 0 is shown as an unnumbered season. Other seasons are zero-padded to
                    // two digits, so 3 becomes "03".
                    selectedSeason == 0 -> "${selectedSeries!!.name} · Temporada sem número"
                    else -> "${selectedSeries!!.name} · Temporada ${selectedSeason.toString().padStart(2, '0')}"
                },
                modifier = Modifier.weight(1f),
                color = TextMain,
                fontSize = if (compact) 14.sp else 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            seriesList(
                series = series,
                seasons = seasons,
                episodes = episodes,
                selected = selectedSeries,
                onSeries = { selectedSeries = it },
                adultUnlocked = adultUnlocked,
                onUnlockAdult = onUnlock,
                season = selectedSeason,
                onSeason = { selectedSeason = it },
                compact = compact,
                onToggleFavorite = onToggleFavorite,
                isFavorite = { it.key in favoriteKeys },
                onEpisode = onSelectEpisode,
                loading = loadingMore,
                listScope = this
            )
        }
    }
}
