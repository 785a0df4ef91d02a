/*
 * Counts series that match the group, search text and favourites filter by running countSeriesTask
 * on the IO dispatcher, off the caller's thread.
 */
package br.com.velririx.m3u

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun countSeries(identity: DeviceIdentity, group: String?, searchQuery: String, favoritesOnly: Boolean, favoriteKeys: Set<String>): Int = withContext(Dispatchers.IO) {
    countSeriesTask(identity, group, searchQuery, favoritesOnly, favoriteKeys)
}
