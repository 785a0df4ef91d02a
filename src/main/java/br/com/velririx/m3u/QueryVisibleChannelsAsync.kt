/*
 * Works like QueryChannelsAsync but also takes the visible list. It hands that list on to
 * QueryVisibleChannelsInIo, which it runs inside withContext(Dispatchers.IO).
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * visible is shared with the caller and is read on the IO thread, so its size is whatever it holds
 * when invoke runs there.
 */
internal class QueryVisibleChannelsAsync(
    private val identity: DeviceIdentity,
    private val active: String,
    private val filter: String,
    private val visible: SnapshotStateList<Channel>,
    private val favoritesOnly: Boolean,
    private val sectionSearchQueryState: MutableState<String>,
    private val favoriteUrlsState: MutableState<Set<String>>,
    private val adultUnlockedState: MutableState<Boolean>
) {
    /**
     * Returns the batch only; nothing here adds it to visible.
     */
    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        QueryVisibleChannelsInIo(
            identity,
            active,
            filter,
            visible,
            favoritesOnly,
            sectionSearchQueryState,
            favoriteUrlsState,
            adultUnlockedState
        )()
    }
}
