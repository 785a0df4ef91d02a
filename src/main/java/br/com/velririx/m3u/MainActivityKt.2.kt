@file:JvmName("MainActivityKt")

package br.com.velririx.m3u

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

private val Bg = Color(0xFF111315)
internal val Orange = Color(0xFFFF861A)

// Root content of the VelriRixApp screen: optional background image, the screen
// matching the current pairing/list state, and the snackbar host.
@Composable
internal fun VelriRixAppContent(
    backgroundUrl: String,
    identity: DeviceIdentity,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    pairingCode: MutableState<String?>,
    loading: MutableState<Boolean>,
    pairingPhone: MutableState<String?>,
    supportPhone: MutableState<String?>,
    reseller: MutableState<Reseller>,
    pairingRefresh: MutableIntState,
    playlist: MutableState<LoadedList?>,
    runtimeLinksChecked: MutableState<Boolean>,
    pairingCheckStrict: MutableState<Boolean>,
    pairingSession: MutableState<String?>,
    retryPending: MutableState<Boolean>,
    selectedChannel: MutableState<Channel?>,
    lastRouteRecoveryHash: MutableState<String?>,
    listReady: MutableState<Boolean>,
    selectedGroup: MutableState<String>,
    homeFocusKey: MutableIntState,
    loadingTimedOut: MutableState<Boolean>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        if (backgroundUrl.isNotBlank()) {
            AsyncImage(
                model = backgroundUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // A dark scrim at 76% opacity keeps the screens readable over the background image. It
            // is drawn only when a URL is given.
            Box(Modifier.fillMaxSize().background(Bg.copy(alpha = 0.76f)))
        }
        when {
            // An active pairing code takes priority over every other state, including a loaded
            // playlist.
            pairingCode.value != null -> PairingScreen(
                identity,
                loading.value,
                pairingPhone.value,
                pairingCode.value,
                supportPhone.value,
                reseller.value.resellerLogoUrl,
                { pairingCodeBack() },
                { pairingCodeRefresh(pairingRefresh) },
            )
            // There is no list in memory and none cached, so the device must pair before anything
            // else can be shown.
            playlist.value == null && !identity.hasCachedList() -> {
                // The loading screen appears only while all three flags hold. Otherwise the
                // pairing form is shown so the user can start pairing.
                if (loading.value && runtimeLinksChecked.value && pairingCheckStrict.value) {
                    LoadingScreen(reseller.value.resellerLogoUrl)
                } else {
                    // No phone or code exists yet, so both are null. The support phone comes from
                    // the reseller rather than the supportPhone state.
                    PairingScreen(
                        identity,
                        loading.value,
                        null,
                        null,
                        reseller.value.resellerSupportPhone,
                        reseller.value.resellerLogoUrl,
                        { pairingStartBack(identity, pairingSession) },
                        {
                            pairingStartSubmit(
                                scope, identity, snackbarHostState, loading, pairingCheckStrict, pairingSession,
                                playlist, retryPending, reseller, supportPhone, pairingPhone, pairingCode,
                                selectedChannel, lastRouteRecoveryHash,
                            )
                        },
                    )
                }
            }
            // Only reached when no pairing code is shown and a cached list exists, since playlist
            // is null and the branch above failed. It also needs loading finished or the list
            // marked ready, and no channel selected.
            playlist.value == null && (!loading.value || listReady.value) && selectedChannel.value == null -> {
                // A spinner is shown until loadingTimedOut is set. After that, pairing is offered
                // again with the timeout back and submit handlers.
                if (!loadingTimedOut.value) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Bg),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = Orange)
                    }
                } else {
                    PairingScreen(
                        identity,
                        loading.value,
                        pairingPhone.value,
                        pairingCode.value,
                        supportPhone.value,
                        reseller.value.resellerLogoUrl,
                        { timeoutPairingBack(identity, pairingSession) },
                        {
                            timeoutPairingSubmit(
                                scope, identity, snackbarHostState, loading, pairingSession, playlist, pairingPhone,
                                pairingCode, supportPhone, retryPending, reseller, selectedChannel, lastRouteRecoveryHash,
                            )
                        },
                    )
                }
            }
            else -> {
                // Shown until the real list is available.
                val placeholder = LoadedList("Conectando ao servidor\u2026", 0, emptyMap())
                // HomeScreen stays composed underneath while the player is drawn over it in the
                // same Box, so closing the player returns to the same home screen.
                Box(modifier = Modifier.fillMaxSize()) {
                    HomeScreen(
                        identity,
                        playlist.value ?: placeholder,
                        homeFocusKey.intValue,
                        reseller.value.banners,
                        reseller.value.bannerIntervalSeconds,
                        reseller.value.resellerLogoUrl,
                        reseller.value.clientName,
                        selectedGroup.value,
                        { value: String -> homeSelectGroup(identity, selectedGroup, value) },
                        {
                            homeReconnect(
                                scope, identity, snackbarHostState, loading, pairingSession, playlist, pairingPhone,
                                pairingCode, supportPhone, retryPending, reseller, selectedChannel, lastRouteRecoveryHash,
                            )
                        },
                        { onDone: () -> Unit ->
                            homeReload(
                                scope, identity, loading, pairingSession, playlist, pairingCheckStrict, retryPending,
                                reseller, supportPhone, pairingPhone, pairingCode, selectedChannel,
                                lastRouteRecoveryHash, onDone,
                            )
                        },
                        { index: Int ->
                            homeSelectPlaylist(
                                scope, identity, snackbarHostState, loading, pairingSession, playlist, pairingPhone,
                                pairingCode, supportPhone, retryPending, reseller, selectedChannel,
                                lastRouteRecoveryHash, index,
                            )
                        },
                        loading.value,
                        { channel: Channel -> homeOpenChannel(selectedChannel, channel) },
                    )
                    if (selectedChannel.value != null) {
                        // Player title: the selected playlist id, or the list name.
                        val playerTitle = playlist.value?.let { it.selectedPlaylistId?.toString() ?: it.name } ?: ""
                        // Back is intercepted only while a channel is selected, and it goes
                        // through playerBack instead of leaving the screen.
                        BackHandler(true) { playerBack(selectedChannel, homeFocusKey) }
                        PlayerScreen(
                            identity,
                            playerTitle,
                            selectedChannel.value!!,
                            selectedGroup.value,
                            { playerClose(selectedChannel, homeFocusKey) },
                        )
                    }
                }
            }
        }
        // The snackbar host is declared last so it draws above every screen, including the player.
        SnackbarHost(
            snackbarHostState,
            Modifier.align(Alignment.BottomCenter).padding(horizontal = 16.dp, vertical = 20.dp),
        )
    }
}
