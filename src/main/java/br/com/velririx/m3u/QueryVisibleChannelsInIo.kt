/*
 * Fetches the batch after the channels already shown. The call is the same as in
 * QueryChannelsInIo, except that the fourth argument is visible.size: for example 300 when 300
 * channels are listed, and 0 when the list is empty.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Only visible's size is read here. The returned channels are not added to it, so calling invoke
 * twice without growing the list asks for the same position again.
 */
internal class QueryVisibleChannelsInIo(
    private val identity: DeviceIdentity,
    private val active: String,
    private val filter: String,
    private val visible: SnapshotStateList<Channel>,
    private val favoritesOnly: Boolean,
    private val sectionSearchQueryState: MutableState<String>,
    private val favoriteUrlsState: MutableState<Set<String>>,
    private val adultUnlockedState: MutableState<Boolean>
) {
    // Continua a partir dos itens já visíveis; o quinto parâmetro fica com o valor padrão.
    suspend operator fun invoke() = identity.queryChannels(
        active,
        filter,
        150,
        visible.size,
        search = sectionSearchQueryState.value,
        favoritesOnly = favoritesOnly,
        favoriteUrls = favoriteUrlsState.value,
        includeAdult = adultUnlockedState.value
    )
}
