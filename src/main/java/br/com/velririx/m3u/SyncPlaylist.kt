/*
 * Runs a playlist sync through syncAndLoad and mirrors the outcome into Compose state. Both
 * variants raise busy, then on success store the list, set a success message and show a snackbar.
 * On failure they pass the error to handleAppError and put its message, or a fallback, in message.
 * Cancellation is rethrown unchanged, so busy is reset only after a normal or failed sync.
 */
package br.com.velririx.m3u

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/**
 * The extension form also tracks panelHasPlaylist, which is set true up front and cleared only for
 * the no-linked-list error.
 */
internal suspend fun DeviceIdentity.syncPlaylist(
    snackbarHostState: SnackbarHostState,
    busy: MutableState<Boolean>,
    panelHasPlaylist: MutableState<Boolean>,
    id: MutableState<String>,
    loaded: MutableState<LoadedList?>,
    message: MutableState<String>,
    appPersonalization: MutableState<AppPersonalization>,
    supportPhone: MutableState<String?>,
    accessHeading: MutableState<String?>,
    accessMessage: MutableState<String?>,
    selected: MutableState<Channel?>,
    errorDialog: MutableState<String?>,
) {
    busy.value = true
    panelHasPlaylist.value = true
    try {
        val response = syncAndLoad(id.value, this)
        loaded.value = response
        panelHasPlaylist.value = true
        message.value = "Lista carregada."
        snackbarHostState.showSnackbar("Lista carregada por completo.")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        val text: String = error.message.orEmpty()
        // This is a case-insensitive substring match on the error text; a null message becomes
        // empty and never matches.
        val noLinkedList = text.contains("ainda sem lista vinculada", ignoreCase = true)
        if (noLinkedList) {
            panelHasPlaylist.value = false
        }
        handleAppError(this, id, appPersonalization, supportPhone, accessHeading, accessMessage, loaded, selected, errorDialog, error, "Falha ao conectar ao painel.")
        message.value = error.message ?: "Falha ao conectar ao painel."
    }
    busy.value = false
}

/**
 * The private variant takes the identity as a parameter, and on success it clears both access
 * notices and blanks supportPhone.
 */
private suspend fun syncPlaylist(
    identity: DeviceIdentity,
    snackbarHostState: SnackbarHostState,
    busy: MutableState<Boolean>,
    id: MutableState<String>,
    loaded: MutableState<LoadedList?>,
    accessHeading: MutableState<String?>,
    accessMessage: MutableState<String?>,
    supportPhone: MutableState<String?>,
    message: MutableState<String>,
    appPersonalization: MutableState<AppPersonalization>,
    selected: MutableState<Channel?>,
    errorDialog: MutableState<String?>,
) {
    busy.value = true
    try {
        val list = syncAndLoad(id.value, identity)
        loaded.value = list
        accessHeading.value = null
        accessMessage.value = null
        supportPhone.value = ""
        message.value = "Lista carregada."
        snackbarHostState.showSnackbar("Lista carregada por completo.")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The shown list is dropped only when the identity has no cached list; otherwise loaded
        // keeps its value when handleAppError runs.
        if (!identity.hasCachedList()) loaded.value = null
        handleAppError(
            identity,
            id,
            appPersonalization,
            supportPhone,
            accessHeading,
            accessMessage,
            loaded,
            selected,
            errorDialog,
            e,
            "Falha ao conectar ao painel.",
        )
        message.value = e.message ?: "Falha ao conectar ao painel."
    }
    busy.value = false
}
