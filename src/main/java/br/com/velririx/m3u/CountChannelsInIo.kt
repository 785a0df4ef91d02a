/*
 * Calls identity.countChannels once per invoke, using the fixed section, filter and favoritesOnly
 * values plus the current search text, favorite URLs and adult-unlock flag.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableState

internal class CountChannelsInIo(
    private val identity: DeviceIdentity,
    private val active: String,
    private val filter: String,
    private val favoritesOnly: Boolean,
    private val sectionSearchQueryState: MutableState<String>,
    private val favoriteUrlsState: MutableState<Set<String>>,
    private val adultUnlockedState: MutableState<Boolean>
) {
    /**
     * The search text goes third, before favoritesOnly, which is not the constructor order.
     */
    suspend operator fun invoke() = identity.countChannels(
        active,
        filter,
        sectionSearchQueryState.value,
        favoritesOnly,
        favoriteUrlsState.value,
        adultUnlockedState.value
    )
}
