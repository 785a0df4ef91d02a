/*
 * Loads the next page of series on the IO dispatcher and passes the group, search and favorites
 * filters through unchanged.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSeriesPage(
    identity: DeviceIdentity,
    group: String?,
    shows: SnapshotStateList<SeriesEntry>,
    searchQuery: String,
    favoritesOnly: Boolean,
    favoriteKeys: Set<String>,
): List<SeriesEntry> = withContext(Dispatchers.IO) {
    // The offset comes from shows.size, which is read inside the IO context.
    querySeriesPage(identity, group, shows, searchQuery, favoritesOnly, favoriteKeys)
}
