package br.com.velririx.m3u

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

private suspend fun syncPlaylist(
    identity: DeviceIdentity,
    snackbarHostState: SnackbarHostState,
    busy: MutableState<Boolean>,
    id: MutableState<String>,
    loaded: MutableState<LoadedList?>,
    accessHeading: MutableState<String?>,
    accessMessage: MutableState<String?>,
    supportPhone: MutableState<String>,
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
        // showSnackbar suspends until the snackbar is dismissed, so busy stays true until then.
        snackbarHostState.showSnackbar("Lista carregada por completo.")
    } catch (e: Exception) {
        // Keep the shown list when a cached copy exists; clear it only when nothing cached
        // remains.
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
        // Exceptions without a message fall back to the fixed panel-connection text.
        message.value = e.message ?: "Falha ao conectar ao painel."
    }
    busy.value = false
}
