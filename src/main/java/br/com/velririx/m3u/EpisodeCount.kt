/*
 * Asks the identity for the number of episodes in the selected series and season that match the
 * search text.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Throws if series.value is null.
 */
fun countEpisodes(
    identity: DeviceIdentity,
    searchQuery: String,
    series: MutableState<SeriesEntry?>,
    season: MutableIntState,
): Int = identity.countSeriesEpisodes(
    name = series.value!!.name,
    group = series.value!!.group,
    season = season.intValue,
    search = searchQuery,
)
