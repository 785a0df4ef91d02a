/*
 * Passes every filter unchanged to identity.countSeries and returns its count; countSeries runs it
 * on the IO dispatcher.
 */
package br.com.velririx.m3u

internal suspend fun countSeriesTask(
    identity: DeviceIdentity,
    group: String?,
    searchQuery: String,
    favoritesOnly: Boolean,
    favoriteKeys: Set<String>
): Int {
    return identity.countSeries(group, searchQuery, favoritesOnly, favoriteKeys)
}
