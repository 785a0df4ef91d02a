/*
 * Loads the playlist chosen by playlistId for the current device id, with the same success and
 * failure handling as ReloadLoadedList. The only difference is that the id is passed to
 * syncAndLoad. Success replaces the loaded list, clears the access heading and message, sets the
 * support phone to an empty string and shows a snackbar. Failure keeps the current list only if
 * identity reports a cached one.
 */
package br.com.velririx.m3u

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/** Carrega a lista escolhida; o servidor passa a ser o dessa lista. */
class SwitchPlaylist(
    private val identity: DeviceIdentity,
    private val playlistId: Int,
    private val snackbarHostState: SnackbarHostState,
    private val busy: MutableState<Boolean>,
    private val id: MutableState<String>,
    private val loaded: MutableState<LoadedList?>,
    private val accessHeading: MutableState<String?>,
    private val accessMessage: MutableState<String?>,
    private val supportPhone: MutableState<String?>,
    private val message: MutableState<String>,
    private val appPersonalization: MutableState<AppPersonalization>,
    private val selected: MutableState<Channel?>,
    private val errorDialog: MutableState<String?>
) {
    suspend fun run() {
        busy.value = true
        try {
            val mac = id.value
            // playlistId is passed through unchanged, and which server's list comes back is
            // decided inside syncAndLoad.
            val result = syncAndLoad(mac, identity, playlistId)
            loaded.value = result
            accessHeading.value = null
            accessMessage.value = null
            supportPhone.value = ""
            message.value = "Servidor alterado para a lista selecionada."
            // showSnackbar suspends until the snackbar is dismissed, so busy is only cleared
            // afterwards.
            snackbarHostState.showSnackbar("Lista carregada por completo.")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!identity.hasCachedList()) {
                loaded.value = null
            }
            handleAppError(
                identity, id, appPersonalization, supportPhone, accessHeading, accessMessage,
                loaded, selected, errorDialog, error, "Não foi possível trocar a lista."
            )
            message.value = error.message ?: "Não foi possível trocar a lista."
        }
        busy.value = false
    }
}
