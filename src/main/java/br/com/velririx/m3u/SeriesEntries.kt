/*
 * Loads the list of matching series by running querySeriesTask on the IO dispatcher, and suspends
 * until the list is returned.
 */
package br.com.velririx.m3u

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSeriesEntries(identity: DeviceIdentity, group: String?, searchQuery: String, favoritesOnly: Boolean, favoriteKeys: Set<String>): List<SeriesEntry> = withContext(Dispatchers.IO) {
    querySeriesTask(identity, group, searchQuery, favoritesOnly, favoriteKeys)
}
