/*
 * Builds a CountChannelsInIo from the seven stored values and calls it inside
 * withContext(Dispatchers.IO), so the count and the reads of the three states run on an IO thread.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CountChannelsAsync(
    private val identity: DeviceIdentity,
    private val active: String,
    private val filter: String,
    private val favoritesOnly: Boolean,
    private val sectionSearchQueryState: MutableState<String>,
    private val favoriteUrlsState: MutableState<Set<String>>,
    private val adultUnlockedState: MutableState<Boolean>
) {
    /**
     * Suspends the caller until the count finishes, then returns that count.
     */
    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        CountChannelsInIo(
            identity,
            active,
            filter,
            favoritesOnly,
            sectionSearchQueryState,
            favoriteUrlsState,
            adultUnlockedState
        )()
    }
}
