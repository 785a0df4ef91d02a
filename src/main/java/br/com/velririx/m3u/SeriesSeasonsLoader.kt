/*
 * Fetches the seasons of the selected series on the IO dispatcher and suspends until they are
 * returned.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSeriesSeasons(
    identity: DeviceIdentity,
    series: MutableState<SeriesEntry?>,
): List<SeriesSeason> = withContext(Dispatchers.IO) {
    fetchSeriesSeasons(identity, series)
}
