/*
 * Asks the panel for the playlist options tied to the current device id and merges them into the
 * loaded list, holding busy true while it runs. On success it sets the availability flag and the
 * status message, then calls onFinished. Any other failure goes to handleAppError with a fallback
 * text, and busy is cleared in every case.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/** Consulta no painel as listas (playlists) disponíveis e as guarda na lista carregada. */
class RefreshPanelPlaylists(
    private val identity: DeviceIdentity,
    private val onFinished: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val id: MutableState<String>,
    private val loaded: MutableState<LoadedList?>,
    private val panelHasPlaylist: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val appPersonalization: MutableState<AppPersonalization>,
    private val supportPhone: MutableState<String?>,
    private val accessHeading: MutableState<String?>,
    private val accessMessage: MutableState<String?>,
    private val selected: MutableState<Channel?>,
    private val errorDialog: MutableState<String?>
) {
    suspend fun run() {
        // onFinished only runs after a successful sync, once busy is cleared
        var finished = false
        busy.value = true
        try {
            val mac = id.value
            val playlists = refreshPlaylistOptions(mac, identity)
            // If no list is loaded yet, the fetched playlists are stored nowhere and only
            // panelHasPlaylist reflects them.
            loaded.value?.let { current ->
                loaded.value = current.copy(availablePlaylists = playlists)
            }
            panelHasPlaylist.value = playlists.isNotEmpty()
            message.value = "Listas sincronizadas com o painel."
            finished = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            handleAppError(
                identity, id, appPersonalization, supportPhone, accessHeading, accessMessage,
                loaded, selected, errorDialog, error, "Não foi possível consultar as listas do painel."
            )
        } finally {
            busy.value = false
            if (finished) {
                onFinished()
            }
        }
    }
}
