/*
 * Fetches the first batch of channels by calling identity.queryChannels with 150 and 0 as its
 * third and fourth positional arguments. The current search text, favorite URLs and adult-unlock
 * flag are passed as named arguments.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableState

/**
 * Each invoke reads the three states afresh, so it uses their values at call time, not at
 * construction.
 */
internal class QueryChannelsInIo(
    private val identity: DeviceIdentity,
    private val active: String,
    private val filter: String,
    private val favoritesOnly: Boolean,
    private val sectionSearchQueryState: MutableState<String>,
    private val favoriteUrlsState: MutableState<Set<String>>,
    private val adultUnlockedState: MutableState<Boolean>
) {
    // O quinto parâmetro de queryChannels fica com o valor padrão.
    suspend operator fun invoke() = identity.queryChannels(
        active,
        filter,
        150,
        0,
        search = sectionSearchQueryState.value,
        favoritesOnly = favoritesOnly,
        favoriteUrls = favoriteUrlsState.value,
        includeAdult = adultUnlockedState.value
    )
}
