/*
 * Fetches the next page of up to 100 episodes, using the size of the already loaded list as the
 * offset.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * With 200 episodes loaded, the offset is 200 and the query asks for rows 200 through 299; a null
 * series throws.
 */
fun queryEpisodePage(
    identity: DeviceIdentity,
    episodes: SnapshotStateList<Channel>,
    searchQuery: String,
    series: MutableState<SeriesEntry?>,
    season: MutableIntState,
): List<Channel> = identity.querySeriesEpisodes(
    name = series.value!!.name,
    group = series.value!!.group,
    season = season.intValue,
    limit = 100,
    offset = episodes.size,
    search = searchQuery,
)
