/*
 * Fetches the seasons of the selected series by its name and group; a null selection throws.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableState

internal fun fetchSeriesSeasons(identity: DeviceIdentity, series: MutableState<SeriesEntry?>): List<SeriesSeason> {
    return identity.querySeriesSeasons(series.value!!.name, series.value!!.group)
}
