/*
 * Requests up to 100 series after those already in shows, filtered by group, search text and, when
 * favoritesOnly is set, favoriteKeys.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * With 300 shows loaded, the offset is 300.
 */
fun querySeriesPage(
    identity: DeviceIdentity,
    group: String?,
    shows: SnapshotStateList<SeriesEntry>,
    searchQuery: String,
    favoritesOnly: Boolean,
    favoriteKeys: Set<String>,
): List<SeriesEntry> = identity.querySeries(
    group = group,
    limit = 100,
    offset = shows.size,
    search = searchQuery,
    favoritesOnly = favoritesOnly,
    favoriteKeys = favoriteKeys,
)
