/*
 * Builds a QueryChannelsInIo from the seven stored values and calls it inside
 * withContext(Dispatchers.IO), so the query and the state reads run on an IO thread.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class QueryChannelsAsync(
    private val identity: DeviceIdentity,
    private val active: String,
    private val filter: String,
    private val favoritesOnly: Boolean,
    private val sectionSearchQueryState: MutableState<String>,
    private val favoriteUrlsState: MutableState<Set<String>>,
    private val adultUnlockedState: MutableState<Boolean>
) {
    /**
     * Suspends the caller until the query finishes, then returns its result unchanged.
     */
    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        QueryChannelsInIo(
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
