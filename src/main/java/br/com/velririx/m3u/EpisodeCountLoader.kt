/*
 * Runs the episode count on the IO dispatcher, so the blocking query runs off the caller's thread.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadEpisodeCount(
    identity: DeviceIdentity,
    searchQuery: String,
    series: MutableState<SeriesEntry?>,
    season: MutableIntState,
): Int = withContext(Dispatchers.IO) {
    // Reads the same series and season state as countEpisodes, so a null series throws here.
    countEpisodes(identity, searchQuery, series, season)
}
