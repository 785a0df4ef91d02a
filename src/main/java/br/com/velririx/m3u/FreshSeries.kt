/*
 * Runs a series query on the IO dispatcher, drops adult-only entries, and keeps at most the first
 * twelve that remain.
 */
package br.com.velririx.m3u

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun freshSeries(identity: DeviceIdentity): List<SeriesEntry> =
    withContext(Dispatchers.IO) {
        identity.querySeries(null, 40, 0, false)
            .filterNot { it.adultOnly }
            .take(12)
    }
