/*
 * Fetches the first 100 episodes of the selected series and season that match the search text,
 * always from offset zero.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Throws if series.value is null.
 */
fun queryEpisodes(
    identity: DeviceIdentity,
    searchQuery: String,
    series: MutableState<SeriesEntry?>,
    season: MutableIntState,
): List<Channel> = identity.querySeriesEpisodes(
    name = series.value!!.name,
    group = series.value!!.group,
    season = season.intValue,
    limit = 100,
    offset = 0,
    search = searchQuery,
)
