/*
 * Asks identity.querySeries for series matching the group, search text and favourites filter. It
 * always passes the fixed values 100 and 0 ahead of the named filters.
 */
package br.com.velririx.m3u

internal suspend fun querySeriesTask(
    identity: DeviceIdentity,
    group: String?,
    searchQuery: String,
    favoritesOnly: Boolean,
    favoriteKeys: Set<String>
): List<SeriesEntry> {
    return identity.querySeries(
        group,
        100,
        0,
        search = searchQuery,
        favoritesOnly = favoritesOnly,
        favoriteKeys = favoriteKeys
    )
}
