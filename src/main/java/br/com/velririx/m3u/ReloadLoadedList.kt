/*
 * Re-syncs and reloads the list for the current device id. On success it replaces the loaded list,
 * clears the access heading and message, and shows a snackbar. On failure the loaded list is
 * dropped only when identity has no cached list. Then handleAppError runs, and the status message
 * takes the error text.
 */
package br.com.velririx.m3u

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

class ReloadLoadedList(
    private val identity: DeviceIdentity,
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
            val result = syncAndLoad(mac, identity)
            loaded.value = result
            accessHeading.value = null
            accessMessage.value = null
            supportPhone.value = ""
            message.value = "Lista atualizada com sucesso."
            // showSnackbar suspends until the snackbar is dismissed, so busy stays true until
            // then.
            snackbarHostState.showSnackbar("Lista carregada por completo.")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Without a cached list there is nothing to fall back to, so the shown list is cleared
            // before error handling.
            if (!identity.hasCachedList()) {
                loaded.value = null
            }
            handleAppError(
                identity, id, appPersonalization, supportPhone, accessHeading, accessMessage,
                loaded, selected, errorDialog, error, "Não foi possível atualizar a lista."
            )
            // This is set after handleAppError and uses the exception's own text when it has one,
            // otherwise the fixed fallback.
            message.value = error.message ?: "Não foi possível atualizar a lista."
        }
        busy.value = false
    }
}
