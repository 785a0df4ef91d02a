/*
 * Loads the first page of up to 100 episodes on the IO dispatcher and suspends the caller until
 * the query returns.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadEpisodes(
    identity: DeviceIdentity,
    searchQuery: String,
    series: MutableState<SeriesEntry?>,
    season: MutableIntState,
): List<Channel> = withContext(Dispatchers.IO) {
    // Throws inside the IO block if no series is selected.
    queryEpisodes(identity, searchQuery, series, season)
}
