/*
 * Builds the Compose UI of the playlist player and the network sync behind it. Device, list and
 * personalization values live in MutableState holders passed down from the caller, so
 * VelriRixScreen, VelriRixAppContent, handleAppError and the sync lambdas all read and write the
 * same state. VelriRixAppContent picks the pairing, loading, spinner or home screen from that
 * state on every recomposition. syncAndLoad asks the panel for the device's configuration and
 * streams the selected M3U list through DeviceIdentity, and handleAppError turns failures into
 * either a dialog message or an access notice. Selecting a channel opens PlayerScreen over the
 * home, where an ExoPlayer plays in landscape fullscreen and resume positions are saved until the
 * back action clears the channel.
 */
package br.com.velririx.m3u

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color as AndroidColor
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil3.compose.AsyncImage
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Thin accessors over Compose state. Reading .value during composition subscribes the calling
 * composable even through one of these wrappers, so screens that read through them still recompose
 * when the value changes.
 */
private fun readDeviceId(state: MutableState<String>): String = state.value
private fun readSearchQuery(state: MutableState<String>): String = state.value
private fun readLoadedList(state: MutableState<LoadedList?>): LoadedList? = state.value
private fun readChannel(state: MutableState<Channel?>): Channel? = state.value
private fun readRetryCount(state: MutableIntState): Int = state.intValue
private fun readPanelVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setPanelVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun readAlertMessage(state: MutableState<String?>): String? = state.value
private fun readSupportPhone(state: MutableState<String?>): String? = state.value
private fun readLoadError(state: MutableState<String?>): String? = state.value
private fun readHeadingText(state: MutableState<String?>): String? = state.value
private fun readBodyText(state: MutableState<String?>): String? = state.value
private fun readDialogOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setDialogOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readStartCount(state: MutableIntState): Int = state.intValue
private fun readWasStarted(state: MutableState<Boolean>): Boolean = state.value
private fun setWasStarted(state: MutableState<Boolean>, started: Boolean) {
    state.value = started
}

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

private fun readRefreshing(state: MutableState<Boolean>): Boolean = state.value
private fun setRefreshing(state: MutableState<Boolean>, refreshing: Boolean) {
    state.value = refreshing
}

private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readPersonalization(state: MutableState<AppPersonalization>): AppPersonalization = state.value
private fun readTitle(state: MutableState<String?>): String? = state.value
private fun setAlertMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun setPersonalization(state: MutableState<AppPersonalization>, personalization: AppPersonalization) {
    state.value = personalization
}

private fun setSupportPhone(state: MutableState<String?>, phone: String?) {
    state.value = phone
}

private fun setHeadingText(state: MutableState<String?>, heading: String?) {
    state.value = heading
}

private fun setBodyText(state: MutableState<String?>, body: String?) {
    state.value = body
}

private fun setLoadedList(state: MutableState<LoadedList?>, list: LoadedList?) {
    state.value = list
}

private fun setChannel(state: MutableState<Channel?>, channel: Channel?) {
    state.value = channel
}

/**
 * Turns a failed sync into UI state. Any exception other than DeviceAccessException only sets the
 * dialog message, and fallback is used when the exception has no message. An access exception
 * instead refreshes the personalization, stores the notice through saveAccessNotice and fills the
 * notice heading, body and phone. VelriRixAppContent receives the body state as its access
 * message, so a non-null body makes the notice screen replace everything else.
 */
internal suspend fun handleAppError(
    identity: DeviceIdentity,
    deviceIdState: MutableState<String>,
    personalizationState: MutableState<AppPersonalization>,
    supportPhoneState: MutableState<String?>,
    headingState: MutableState<String?>,
    bodyState: MutableState<String?>,
    loadedListState: MutableState<LoadedList?>,
    channelState: MutableState<Channel?>,
    alertState: MutableState<String?>,
    error: Exception,
    fallback: String
) {
    val accessException = error as? DeviceAccessException

    if (accessException == null) {
        setAlertMessage(alertState, error.message ?: fallback)
        return
    }

    // Runs the refresh on Dispatchers.IO. The state writes below run on the caller's dispatcher
    // again after withContext returns.
    val refreshedPersonalization = withContext(Dispatchers.IO) {
        identity.refreshAppPersonalization(readDeviceId(deviceIdState))
    }

    setPersonalization(personalizationState, refreshedPersonalization)

    // The reseller phone from the fresh personalization wins, and the exception's phone is used
    // only when that is blank. Example: reseller phone blank and exception phone set → the
    // exception phone is saved and shown. This is why the refresh has to finish before the notice
    // is built.
    val personalizedSupportPhone = refreshedPersonalization.resellerSupportPhone.ifBlank {
        accessException.supportPhone
    }

    // The notice is saved with an empty message when the exception has none, while the body state
    // below gets null. A null body leaves VelriRixAppContent without an access message, so no
    // notice screen appears.
    identity.saveAccessNotice(
        heading = accessException.heading,
        message = accessException.message ?: "",
        phone = personalizedSupportPhone
    )

    setSupportPhone(supportPhoneState, personalizedSupportPhone)
    setHeadingText(headingState, accessException.heading)
    setBodyText(bodyState, accessException.message)
    // Clearing the list, channel and dialog message removes the player and any open error dialog,
    // so only the notice remains on screen.
    setLoadedList(loadedListState, null)
    setChannel(channelState, null)
    setAlertMessage(alertState, null)
}

/**
 * Registers one observer for as long as the effect lives and removes it in onDispose, so
 * restarting the effect does not leave several observers on the lifecycle.
 */
private fun DisposableEffectScope.lifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    wasStartedState: MutableState<Boolean>,
    startCountState: MutableIntState,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        onLifecycleEvent(
            wasStartedState = wasStartedState,
            startCountState = startCountState,
            event = event
        )
    }

    lifecycleOwner.lifecycle.addObserver(observer)

    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * Only ON_START matters. Example: ON_START, ON_STOP, ON_START leaves wasStarted true and the start
 * count at 1. Every other event returns at once.
 */
private fun onLifecycleEvent(
    wasStartedState: MutableState<Boolean>,
    startCountState: MutableIntState,
    event: Lifecycle.Event
) {
    if (event != Lifecycle.Event.ON_START) {
        return
    }

    // The first start only marks the screen as started; later starts are counted.
    if (readWasStarted(wasStartedState)) {
        setIntState(startCountState, readStartCount(startCountState) + 1)
    } else {
        setWasStarted(wasStartedState, true)
    }
}

// The app's screen: the error dialog and the background over the state switch of VelriRixAppContent.
@Composable
internal fun VelriRixScreen(
    alertState: MutableState<String?>,
    onDismissAlert: () -> Unit,
    headingState: MutableState<String?>,
    identity: DeviceIdentity,
    bodyState: MutableState<String?>,
    supportPhoneState: MutableState<String?>,
    personalizationState: MutableState<AppPersonalization>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    loadingState: MutableState<Boolean>,
    syncCounterState: MutableIntState,
    loadedListState: MutableState<LoadedList?>,
    panelRecognizedState: MutableState<Boolean>,
    panelHasPlaylistState: MutableState<Boolean>,
    idState: MutableState<String>,
    statusState: MutableState<String>,
    channelState: MutableState<Channel?>,
    initialSyncResolvedState: MutableState<Boolean>,
    streamFormatState: MutableState<String>,
    resumeRevisionState: MutableIntState,
    hasCheckedPlayableCacheState: MutableState<Boolean>,
    onSync: () -> Unit,
) {
    // The dialog is shown while the alert state holds any text, an empty string included. The
    // let-true comparison only tests for null.
    if (readAlertMessage(alertState)?.let { true } == true) {
        AlertDialog(
            onDismissRequest = onDismissAlert,
            confirmButton = {
                DismissButton(alertState)
            },
            title = {
                Text(text = "Não foi possível carregar a lista")
            },
            text = {
                ConnectionInfoContent(
                    identity,
                    readAlertMessage(alertState),
                    // Every failure asks for the MAC, so support can find the device.
                    readHeadingText(headingState) ?: readAlertMessage(alertState),
                    readSupportPhone(supportPhoneState).orEmpty(),
                )
            },
            containerColor = Panel,
            titleContentColor = TextMain,
            textContentColor = TextMuted,
        )
    }

    val configuration = LocalConfiguration.current
    // uiMode also carries night-mode bits, so it is masked down to its type bits before the
    // comparison. Only the television type picks tvBackground, and every other device type gets
    // mobileBackground.
    val isTv = (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    val backgroundUrl = if (isTv) {
        readPersonalization(personalizationState).tvBackground
    } else {
        readPersonalization(personalizationState).mobileBackground
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Bg,
    ) {
        // Argument order matters here. bodyState arrives as accessMessage and alertState as
        // errorDialog, so the body written by handleAppError decides whether the notice screen is
        // shown.
        VelriRixAppContent(
            backgroundUrl, identity, scope, snackbarHostState, bodyState, loadingState, headingState, supportPhoneState,
            personalizationState, syncCounterState, loadedListState, panelRecognizedState, panelHasPlaylistState, idState,
            statusState, channelState, alertState, hasCheckedPlayableCacheState, streamFormatState, resumeRevisionState,
            initialSyncResolvedState, onSync,
        )
    }
}

// The access notice has no "Novo ID" button, so there is no identity to refresh.
private fun noIdentityRefresh() = Unit

// Reruns the sync effects of VelriRixApp, which are keyed on the sync counter.
private fun requestSync(syncCounter: MutableIntState) = setIntState(syncCounter, readIntState(syncCounter) + 1)

// "Novo ID": clears the device's data and takes the new MAC, which restarts the sync effects.
private fun refreshIdentity(identity: DeviceIdentity, idState: MutableState<String>) {
    identity.reset()
    idState.value = identity.id
}

// Keeps the typed stream format when it is one the player knows; the screen shows what was typed.
private fun changeStreamFormat(identity: DeviceIdentity, streamFormat: MutableState<String>, value: String) {
    identity.setStreamFormat(value)
    streamFormat.value = value
}

// Closes the player and bumps the resume revision, so the home re-reads "Continuar assistindo".
private fun playerBack(selectedChannel: MutableState<Channel?>, resumeRevision: MutableIntState) {
    setChannel(selectedChannel, null)
    setIntState(resumeRevision, readIntState(resumeRevision) + 1)
}

// Root content of the VelriRixApp screen: optional background image, the screen
// matching the current pairing/list state, and the snackbar host.
@Composable
internal fun VelriRixAppContent(
    backgroundUrl: String,
    identity: DeviceIdentity,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    accessMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    accessHeading: MutableState<String?>,
    supportPhone: MutableState<String?>,
    appPersonalization: MutableState<AppPersonalization>,
    syncCounter: MutableIntState,
    playlist: MutableState<LoadedList?>,
    panelRecognized: MutableState<Boolean>,
    panelHasPlaylist: MutableState<Boolean>,
    deviceId: MutableState<String>,
    status: MutableState<String>,
    selectedChannel: MutableState<Channel?>,
    errorDialog: MutableState<String?>,
    hasCheckedPlayableCache: MutableState<Boolean>,
    streamFormat: MutableState<String>,
    resumeRevision: MutableIntState,
    initialSyncResolved: MutableState<Boolean>,
    onSync: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // A blank background URL skips both the image and its tint. Otherwise Bg at 76% opacity is
        // drawn over the cropped image and under every screen.
        if (backgroundUrl.isNotBlank()) {
            AsyncImage(
                model = backgroundUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            Box(Modifier.fillMaxSize().background(Bg.copy(alpha = 0.76f)))
        }
        when {
            // An access notice takes priority over every other state, including a loaded
            // playlist.
            accessMessage.value != null -> PairingScreen(
                identity,
                loading.value,
                accessHeading.value,
                accessMessage.value,
                supportPhone.value,
                appPersonalization.value.resellerLogoUrl,
                { noIdentityRefresh() },
                { requestSync(syncCounter) },
            )
            // This branch is reached only when no notice is shown. With nothing in memory and no
            // cached list, the device counts as unpaired. The loading screen is used only when a
            // load is running and the panel has already recognized the device and reported a
            // playlist.
            playlist.value == null && !identity.hasCachedList() -> {
                if (loading.value && panelRecognized.value && panelHasPlaylist.value) {
                    LoadingScreen(appPersonalization.value.resellerLogoUrl)
                } else {
                    // No notice heading or message yet, so both are null. The support phone comes from
                    // the reseller rather than the supportPhone state.
                    PairingScreen(
                        identity,
                        loading.value,
                        null,
                        null,
                        appPersonalization.value.resellerSupportPhone,
                        appPersonalization.value.resellerLogoUrl,
                        { refreshIdentity(identity, deviceId) },
                        {
                            // The pairing submit launches syncPlaylist directly in scope and
                            // passes it the state holders it writes.
                            scope.launch { identity.syncPlaylist(
                                snackbarHostState, loading, panelHasPlaylist, deviceId,
                                playlist, status, appPersonalization, supportPhone, accessHeading, accessMessage,
                                selectedChannel, errorDialog,
                            ) }
                        },
                    )
                    // The panel's last answer, such as a device it doesn't know yet.
                    Text(
                        status.value,
                        Modifier.align(Alignment.BottomCenter).padding(16.dp),
                        color = TextMuted,
                        fontSize = 12.sp,
                    )
                }
            }
            // A cached list exists here, because the branch above failed. If nothing is loaded,
            // either no load is running or the cache was already checked, and no channel is open,
            // the spinner or pairing is shown instead of the home. Example: list null, cache
            // present, loading true, cache not yet checked → falls through to the home with the
            // placeholder.
            playlist.value == null && (!loading.value || hasCheckedPlayableCache.value) && selectedChannel.value == null -> {
                // A spinner is shown until initialSyncResolved is set. After that, pairing is offered
                // again with the timeout back and submit handlers.
                if (!initialSyncResolved.value) {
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
                        accessHeading.value,
                        accessMessage.value,
                        supportPhone.value,
                        appPersonalization.value.resellerLogoUrl,
                        { refreshIdentity(identity, deviceId) },
                        onSync,
                    )
                }
            }
            else -> {
                // Shown until the real list is available.
                val placeholder = LoadedList("Conectando ao servidor\u2026", 0, emptyMap())
                // The home stays composed under the player, so closing the player returns to the
                // same home state without rebuilding it.
                Box(modifier = Modifier.fillMaxSize()) {
                    HomeScreen(
                        identity,
                        playlist.value ?: placeholder,
                        resumeRevision.intValue,
                        appPersonalization.value.banners,
                        appPersonalization.value.bannerIntervalSeconds,
                        appPersonalization.value.resellerLogoUrl,
                        appPersonalization.value.clientName,
                        streamFormat.value,
                        { value: String -> changeStreamFormat(identity, streamFormat, value) },
                        {
                            // Reload, panel refresh and playlist switch each build a one-shot
                            // object with the shared state holders and run it in scope. The
                            // refresh also gets the home's onDone callback, and the switch gets
                            // the chosen playlist id.
                            scope.launch { ReloadLoadedList(
                                identity, snackbarHostState, loading, deviceId, playlist, accessHeading,
                                accessMessage, supportPhone, status, appPersonalization, selectedChannel, errorDialog,
                            ).run() }
                        },
                        { onDone: () -> Unit ->
                            scope.launch { RefreshPanelPlaylists(
                                identity, onDone, loading, deviceId, playlist, panelHasPlaylist, status,
                                appPersonalization, supportPhone, accessHeading, accessMessage, selectedChannel,
                                errorDialog,
                            ).run() }
                        },
                        { playlistId: Int ->
                            scope.launch { SwitchPlaylist(
                                identity, playlistId, snackbarHostState, loading, deviceId, playlist, accessHeading,
                                accessMessage, supportPhone, status, appPersonalization, selectedChannel,
                                errorDialog,
                            ).run() }
                        },
                        loading.value,
                        { channel: Channel -> setChannel(selectedChannel, channel) },
                    )
                    if (selectedChannel.value != null) {
                        // Resume key: the selected playlist id, or the list name.
                        val playlistKey = playlist.value?.let { it.selectedPlaylistId?.toString() ?: it.name } ?: ""
                        // The system back and the on-screen back both go through playerBack.
                        // Either one clears the channel and bumps the resume revision.
                        BackHandler(true) { playerBack(selectedChannel, resumeRevision) }
                        // The channel is read again for the player. The non-null assertion relies
                        // on the check just above, made in the same composition.
                        PlayerScreen(
                            identity,
                            playlistKey,
                            selectedChannel.value!!,
                            streamFormat.value,
                            { playerBack(selectedChannel, resumeRevision) },
                        )
                    }
                }
            }
        }
        // The host is drawn last in the Box, so snackbars sit above every screen, including the
        // player.
        SnackbarHost(
            snackbarHostState,
            Modifier.align(Alignment.BottomCenter).padding(horizontal = 16.dp, vertical = 20.dp),
        )
    }
}

// Card content of the pairing screen: either the blocked-access message or the pairing
// instructions, the MAC shown in a native TextView, and the action buttons.
@Composable
internal fun ColumnScope.PairingCardContent(
    compact: Boolean,
    large: Boolean,
    message: String?,
    title: String?,
    contactNumber: String?,
    macAddress: String,
    busy: Boolean,
    onSync: () -> Unit,
    onRefreshIdentity: () -> Unit
) {
    // compact is tested first, so a card that is both compact and large gets 18 dp.
    Column(
        modifier = Modifier.padding(
            when {
                compact -> 18.dp
                large -> 30.dp
                else -> 20.dp
            }
        ),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 14.dp),
        horizontalAlignment = Alignment.Start
    ) {

        // A non-null message switches the card to the access-notice layout. A null title falls
        // back to a generic heading.
        if (message != null) {
            Text(
                text = title ?: "Acesso indisponível",
                color = TextMain,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = message,
                color = TextMuted,
                fontSize = 14.sp
            )

            // The support contact is shown only for a number with non-blank text.
            if (!contactNumber.isNullOrBlank()) {
                SupportContact(contactNumber)
            }
        } else {
            Text(
                text = "Lumora a Lista",
                color = TextMain,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = "Envie o MAC informado abaixo seu revendedor !",
                color = TextMuted,
                fontSize = 14.sp
            )

            Text(
                text = "Pode ser foto ou por escrito !",
                color = TextMain,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = "Assim que cadastrado,\nO aplicativo automaticamente será carregado !",
                color = TextMuted,
                fontSize = 14.sp
            )
        }

        Text(
            text = if (message != null) "Informe este MAC ao suporte" else "MAC Lumora",
            color = TextMuted,
            fontSize = 12.sp
        )

        // The MAC is shown in an Android TextView. factory runs once per view and sets its style,
        // and pixel sizes multiply dp by density: 58 dp at density 2.0 gives a 116 px minimum
        // height. update runs after each recomposition, so a changed MAC still reaches the
        // existing view.
        AndroidView(
            factory = { viewContext ->
                TextView(viewContext).apply {

                    gravity = Gravity.CENTER
                    setTextColor(AndroidColor.WHITE)
                    textSize = 18f
                    setTypeface(Typeface.DEFAULT_BOLD)
                    letterSpacing = 0.06f

                    minHeight =
                        ((if (compact) 48 else 58) * resources.displayMetrics.density).toInt()

                    setPadding(
                        (12 * resources.displayMetrics.density).toInt(),
                        0,
                        (12 * resources.displayMetrics.density).toInt(),
                        0
                    )

                    // A GradientDrawable draws the dark rounded background and a 1 dp outline.
                    // cornerRadius is in pixels, so 9 dp at density 3.0 becomes 27 px.
                    background = GradientDrawable().apply {

                        setColor(AndroidColor.rgb(16, 18, 20))

                        cornerRadius = 9f * resources.displayMetrics.density

                        setStroke(
                            (1 * resources.displayMetrics.density).toInt(),
                            AndroidColor.rgb(50, 55, 61)
                        )
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (compact) 48.dp else 58.dp),
            update = { view ->
                showMacText(macAddress, view)
            }
        )

        // The copy and chat actions belong only to the pairing layout. The notice layout offers
        // only the reload button below.
        if (message == null) {
            MacContactActions(macAddress, contactNumber)
        }

        when {
            // In the blocked layout the only action is a full-width button calling onSync,
            // disabled while busy.
            message != null -> {
                Button(
                    onClick = onSync,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Orange,
                        disabledContainerColor = Color(0xFF5A371E)
                    )
                ) {
                    PairingScreenSpinnerOrText(busy)
                }
            }

            else -> {
                // The text button and the icon button both call onSync. All three controls are
                // disabled while busy.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                    content = {
                        Button(
                            onClick = onSync,
                            modifier = Modifier.weight(1f),
                            enabled = !busy,
                            colors = ButtonDefaults.buttonColors(containerColor = Orange),
                            content = { PairingScreenConnectText(busy) }
                        )

                        IconButton(
                            onClick = onSync,
                            modifier = Modifier.semantics {
                                // Gives the icon-only button a spoken description, since what it
                                // shows is a glyph or a spinner.
                                pairingScreenRetrySemantics()
                            },
                            enabled = !busy,
                            content = { PairingScreenProgressOrIcon(busy) }
                        )

                        OutlinedButton(
                            onClick = onRefreshIdentity,
                            enabled = !busy,
                            content = ComposableSingletonsMainActivityKt.newIdButtonLabel
                        )
                    }
                )
            }
        }
    }
}

/**
 * A blank or whitespace-only MAC is replaced by an unavailable label, so the box is never shown
 * empty.
 */
private fun showMacText(
    mac: String,
    textView: TextView
) {
    textView.text = if (mac.isBlank()) "MAC Lumora indisponível" else mac
}

// Colour constants and the composables that build the pairing screen's buttons
// and the MAC contact actions.

@Composable
private fun RowScope.PairingScreenSpinnerOrText(loading: Boolean) {
    // While loading, an 18 dp spinner replaces the glyph, and the label after it changes with the
    // same flag. The label starts with two spaces to keep it apart from the icon.
    if (loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.Black,
            strokeWidth = 2.dp,
        )
    } else {
        Text("⟳", color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    Text(
        if (loading) "  Verificando painel…" else "  Recarregar",
        color = Color.Black,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Label of the main pairing button. It follows the same busy flag that disables the button.
 */
@Composable
private fun RowScope.PairingScreenConnectText(loading: Boolean) {
    Text(
        if (loading) "Conectando…" else "Carregar lista",
        color = Color.Black,
        fontWeight = FontWeight.Bold,
    )
}

private fun SemanticsPropertyReceiver.pairingScreenRetrySemantics() {
    contentDescription = "Tentar sincronizar novamente"
}

/**
 * Icon of the round retry button: a 20 dp orange spinner while loading, otherwise a larger reload
 * glyph.
 */
@Composable
private fun PairingScreenProgressOrIcon(loading: Boolean) {
    if (loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Orange,
            strokeWidth = 2.dp,
        )
    } else {
        Text("⟳", color = Orange, fontSize = 26.sp)
    }
}

@Composable
private fun MacContactActions(mac: String, supportPhone: String?) {
    val context = LocalContext.current
    // Only the digits of the configured support number are used for the WhatsApp link.
    val digits = supportPhone.orEmpty().filter { it.isDigit() }
    // The MAC is embedded as it stands. The buttons below are disabled for a blank MAC, so a blank
    // one is never sent.
    val message = "O APLICATIVO VELRIRIX PLAYER FOI INSTALADO COM SUCESSO, MAC DO APP É O $mac, POR GENTILEZA CARREGUE MINHA PLAYLIST."

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Copies the MAC through the clipboard service under a fixed label and confirms with a
        // short toast.
        OutlinedButton(
            onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("MAC VelriRix", mac))
                Toast.makeText(context, "MAC copiado.", Toast.LENGTH_SHORT).show()
            },
            enabled = mac.isNotBlank(),
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
        ) {
            Text("Copiar MAC")
        }

        Button(
            onClick = {
                val encoded = URLEncoder.encode(message, "UTF-8")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits?text=$encoded"))
                try {
                    context.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(context, "Não foi possível abrir o WhatsApp neste aparelho.", Toast.LENGTH_LONG).show()
                }
            },
            enabled = mac.isNotBlank() && digits.length in 8..15,
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF20C46B),
                disabledContainerColor = Color(0xFF344039),
            ),
        ) {
            Text("WhatsApp")
        }
    }

    // Uses the same 8 to 15 range as the button, so the hint appears whenever the number alone
    // would disable the chat button.
    if (digits.length !in 8..15) {
        Text(
            "O número do suporte ainda não está configurado no painel.",
            color = TextMuted,
            fontSize = 11.sp,
        )
    }
}

// The home screen content list and the playlist
// picker section, with its empty message, refresh control and radio rows.

@Composable
private fun EmptyPlaylistsMessage(searching: Boolean, query: MutableState<String>) {
    // The favourites hint appears only while searching with a blank query. A typed query, or not
    // searching, gives the no-results text.
    val text = if (searching && readSearchQuery(query).isBlank()) {
        "Ainda não há favoritos nesta pasta. Toque na estrela de um conteúdo para adicioná-lo."
    } else {
        "Nenhum conteúdo encontrado."
    }
    Text(text, color = TextMuted, modifier = Modifier.padding(16.dp))
}

private fun setPlaylistPickerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun dismissPlaylistPicker(state: MutableState<Boolean>) {
    setPlaylistPickerVisible(state, false)
}

// A chosen row closes the picker and runs the selection.
private fun selectPlaylistOption(option: PlaylistOption, list: LoadedList, onSelect: (() -> Unit) -> Unit, pickerVisible: MutableState<Boolean>) {
    // The picker is closed before onSelect runs, and onSelect gets an empty completion callback.
    dismissPlaylistPicker(pickerVisible)
    onSelect {}
}

@Composable
fun PlaylistPickerContent(
    list: LoadedList,
    onRefresh: (() -> Unit) -> Unit,
    loading: Boolean,
    onSelect: (() -> Unit) -> Unit,
    pickerVisible: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // With one playlist or none, the picker explains how to add one and offers a refresh,
        // which is disabled and relabelled while loading. The rows below are listed in either
        // case, so a single playlist still appears.
        if (list.availablePlaylists.size <= 1) {
            Text(
                "Não há outra lista vinculada a este MAC ainda. Adicione uma lista no painel e sincronize as opções para consultá-la aqui.",
                color = TextMuted,
                fontSize = 13.sp
            )
            TextButton(
                enabled = !loading,
                onClick = { onRefresh {} }
            ) {
                Text(if (loading) "Consultando painel…" else "Atualizar opções do painel", color = Orange)
            }
        } else {
            Text("Escolha a lista que este app vai carregar:", color = TextMuted, fontSize = 13.sp)
        }
        list.availablePlaylists.forEach { item ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { selectPlaylistOption(item, list, onSelect, pickerVisible) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A row is marked when its id equals selectedPlaylistId, so a null selected id
                // marks none. Both the row and its radio button go through selectPlaylistOption.
                RadioButton(
                    selected = item.id == list.selectedPlaylistId,
                    onClick = { selectPlaylistOption(item, list, onSelect, pickerVisible) },
                    colors = RadioButtonDefaults.colors(selectedColor = Orange)
                )
                Text(item.name, color = TextMain, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

// Closes the password dialog of the home screen.
@Composable
fun PasswordButton(showDialog: MutableState<Boolean>) {
    TextButton(onClick = { showDialog.value = false }) { Text("PW") }
}

// The adult PIN, the one the password prompt names.
internal fun isAdultPin(pin: String): Boolean = pin == "0000"

// Body of the password dialog: a 4-digit numeric field and an optional error line.
@Composable
fun PasswordPrompt(
    input: MutableState<String>,
    error: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Digite a senha 0000 para abrir esta categoria.")
        OutlinedTextField(
            value = input.value,
            onValueChange = {
                if (it.length <= 4 && it.all { ch -> ch.isDigit() }) {
                    input.value = it
                }
            },
            label = { Text("Senha") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword
            ),
            visualTransformation = PasswordVisualTransformation()
        )
        // The error line is drawn only for non-empty text, so clearing the error state removes it.
        if (error.value.isNotEmpty()) {
            Text(error.value, color = Color(0xFFFF7777))
        }
    }
}

/**
 * The section openers pass fixed keys to onSection: live, movies and series. The home opener does
 * nothing. The shelves below use the same movies and series keys for their see-all buttons.
 */
internal fun catalogHomeOpenHome() = Unit
internal fun catalogHomeOpenLive(onSection: (String) -> Unit) = onSection("live")
internal fun catalogHomeOpenMovies(onSection: (String) -> Unit) = onSection("movies")
internal fun catalogHomeOpenSeries(onSection: (String) -> Unit) = onSection("series")

// Rows of the catalog home list: promo banner, continue-watching shelf,
// recent movie and series shelves, and a placeholder when nothing is left to show.
internal fun LazyListScope.catalogHomeListContent(
    banner: PromoBanner?,
    continueWatching: List<ResumeEntry>,
    recentMovies: List<Channel>,
    recentSeries: List<SeriesEntry>,
    loading: Boolean,
    tallBanner: Boolean,
    cardWidth: Dp,
    onRemoveResume: (ResumeEntry) -> Unit,
    onOpenChannel: (Channel) -> Unit,
    onSection: (String) -> Unit,
    onOpenSeries: (SeriesEntry) -> Unit
) {
    // Each row is added only when it has content, under a fixed key, so the list keeps per-row
    // state when other rows appear or vanish.
    if (banner != null) {
        item(key = "promo-banner") {
            // The banner is 128 dp tall when tallBanner is set and 112 dp otherwise. The image
            // fills that box and is cropped to it.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (tallBanner) 128.dp else 112.dp),
                shape = RoundedCornerShape(11.dp),
                color = Panel,
                border = BorderStroke(1.dp, Border)
            ) {
                Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                AsyncImage(
                    model = banner.url,
                    contentDescription = banner.title.ifBlank { "Banner promocional VelriRix" },
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // The title chip is drawn only for a non-blank title, on one line with an ellipsis
                // and over an 80% Bg backdrop.
                if (banner.title.isNotBlank()) {
                    Text(
                        banner.title,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(8.dp)
                            .background(Bg.copy(alpha = 0.80f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        color = TextMain,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                }
            }
        }
    }
    if (continueWatching.isNotEmpty()) {
        item(key = "continue-watching") {
            CatalogShelf("Continuar assistindo", cardWidth, continueWatching.size, null) {
                // Item keys have to be unique within one LazyRow. Two resume entries with the same
                // section, group and title would produce the same key.
                items(
                    continueWatching,
                    key = { "continue:${it.channel.section}:${it.channel.group}:${it.channel.title}" }
                ) { entry ->
                    ResumeCard(entry, cardWidth, onRemoveResume, onOpenChannel)
                }
            }
        }
    }
    if (recentMovies.isNotEmpty()) {
        item(key = "recent-movies") {
            CatalogShelf(
                "Filmes adicionados recentemente",
                cardWidth,
                recentMovies.size,
                { onSection("movies") }
            ) {
                items(recentMovies, key = { "${it.section}:${it.group}:${it.title}" }) { channel ->
                    PosterCard(channel, cardWidth, onOpenChannel)
                }
            }
        }
    }
    if (recentSeries.isNotEmpty()) {
        item(key = "recent-series") {
            CatalogShelf(
                "Séries adicionadas recentemente",
                cardWidth,
                recentSeries.size,
                { onSection("series") }
            ) {
                items(recentSeries, key = { "series:${it.group}:${it.name}" }) { series ->
                    SeriesPosterCard(series, cardWidth, onOpenSeries)
                }
            }
        }
    }
    // The empty-home note depends only on the two recent shelves and the loading flag. It can
    // therefore appear below a banner or a continue-watching shelf.
    if (recentMovies.isEmpty() && recentSeries.isEmpty() && !loading) {
        item(key = "empty-home") {
            Surface(modifier = Modifier, color = Panel) {
                Text("Sem capas ou nomes claros para montar a home agora. Toque em Tentar outro servidor, atualize o catálogo ou abra Filmes/Séries quando voltar.", color = TextMuted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

// Card width of the home shelves: the catalog's phone card width.
internal object Dimens {
    /**
     * movieShelfContent and seriesShelfContent use this width both for the cell box and as the
     * card width.
     */
    val ShelfCardWidth = 120.dp
}

// Shelf cells of the home shelves: the catalog's poster cards, which have no selected state or picture switch.
@Composable
private fun ChannelShelfItem(channel: Channel, selected: Boolean, usePicture: Boolean, onClick: () -> Unit, cardWidth: Dp) =
    PosterCard(channel, cardWidth) { onClick() }

@Composable
private fun SeriesShelfItem(series: SeriesEntry, selected: Boolean, onClick: () -> Unit, cardWidth: Dp) =
    SeriesPosterCard(series, cardWidth) { onClick() }

private fun LazyListScope.movieShelfContent(
    list: List<Channel>,
    spacing: Dp,
    onSelect: (Channel) -> Unit
) {
    // Items are addressed by index and keyed with movieKey. The end padding is taken from inside
    // the fixed 120 dp box, so with 10 dp spacing the card has 110 dp to draw in.
    items(
count = list.size,
key = { index -> movieKey(list[index]) }
) { index ->
        val movie = list[index]
        Box(
Modifier.width(Dimens.ShelfCardWidth).padding(end = spacing)
        ) {
ChannelShelfItem(
        channel = movie,
        selected = false,
        usePicture = true,
        onClick = { onSelect(movie) },
        cardWidth = Dimens.ShelfCardWidth
)
        }
    }
}

private fun LazyListScope.seriesShelfContent(
    list: List<SeriesEntry>,
    spacing: Dp,
    onSelect: (SeriesEntry) -> Unit
) {
    items(
count = list.size,
key = { index -> seriesKey(list[index]) }
) { index ->
        val series = list[index]
        Box(
Modifier.width(Dimens.ShelfCardWidth).padding(end = spacing)
        ) {
SeriesShelfItem(
        series = series,
        selected = false,
        onClick = { onSelect(series) },
        cardWidth = Dimens.ShelfCardWidth
)
        }
    }
}

/**
 * The movie: prefix sets these keys apart in form from the series: keys of seriesKey and from the
 * keys built in catalogHomeListContent.
 */
private fun movieKey(channel: Channel): String =
    "movie:${channel.group}:${channel.title}"

private fun onMoviesClick(onSelect: (String) -> Unit) {
    onSelect("movies")
}

private fun seriesKey(series: SeriesEntry): String =
    "series:${series.group}:${series.name}"

private fun onSeriesClick(onSelect: (String) -> Unit) {
    onSelect("series")
}

@Composable
internal fun CatalogNavButton(
    icon: String,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // clickable honours enabled, so a disabled button is still drawn but ignores taps. Only a
    // selected button gets the tinted background.
    val buttonModifier = Modifier
.fillMaxWidth()
.height(42.dp)
.clickable(enabled = enabled, onClick = onClick)
    val backgroundColor = if (selected) Color(0xFF2B211A) else Color.Transparent
    Surface(
modifier = buttonModifier,
shape = RoundedCornerShape(8.dp),
color = backgroundColor
    ) {
Row(
        modifier = Modifier
.fillMaxSize()
.padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
) {
        // The icon is muted only when the button is unselected and enabled. Selected and disabled
        // buttons both show the faded orange and are told apart by the label's colour and weight.
        Text(
text = icon,
modifier = Modifier.width(25.dp),
color = if (!selected && enabled) TextMuted else Orange.copy(alpha = 0.65f),
fontSize = 19.sp
)
        Text(
text = label,
color = if (selected) TextMain else TextMuted,
fontSize = 12.sp,
fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
maxLines = 1,
overflow = TextOverflow.Ellipsis
)
    }
    }
}

@Composable
private fun LazyItemScope.seriesShelf(
    spacing: Dp,
    list: List<SeriesEntry>,
    onSelect: (String) -> Unit,
    onSeriesSelect: (SeriesEntry) -> Unit
) {
    // The see-all callback and the row content are remembered against their inputs, so
    // CatalogShelf gets the same lambda instances until the list, spacing or callbacks change.
    val onSeries = remember(onSelect) { { onSeriesClick(onSelect) } }
    val onSeriesContent = remember<LazyListScope.() -> Unit>(list, spacing, onSeriesSelect) {
        { seriesShelfContent(list, spacing, onSeriesSelect) }
    }
    CatalogShelf(
title = "Séries adicionadas recentemente",
cardWidth = spacing,
count = list.size,
onSeeAll = onSeries,
content = onSeriesContent
    )
}

// The colour used for the main text, and a composable shelf: a title row with an optional
// "see all" button above a horizontally scrolling list of content.

@Composable
private fun CatalogShelf(
    title: String,
    cardWidth: Dp,
    count: Int,
    onSeeAll: (() -> Unit)?,
    content: LazyListScope.() -> Unit
) {
    // weight(1f) gives the title the remaining width and pushes the optional see-all button to the
    // end. Without onSeeAll, the title spans the whole row.
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = TextMain,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            if (onSeeAll != null) {
                TextButton(
                    onClick = onSeeAll,
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                ) {
                    Text(
                        text = "Ver todas >",
                        color = Orange,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // The caller's content lambda builds the row items directly, 10 dp apart.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}

// Poster with title and subtitle below it; watch and remove buttons appear only when onRemove is set.
@Composable
internal fun CatalogPosterCard(
    title: String,
    subtitle: String,
    logo: String?,
    badge: String,
    width: Dp,
    progress: Float? = null,
    onRemove: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.width(width),
        verticalArrangement = Arrangement.Top,
    ) {
        // The poster keeps a 0.69 width-to-height ratio, so a 120 dp card is about 174 dp tall.
        // Only the poster is clickable; the title lines below it are not.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.69f)
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(8.dp),
            color = Panel,
            border = BorderStroke(1.dp, Border),
        ) {
            CatalogPosterCardContent(
                poster = logo,
                title = title,
                badge = badge,
                progress = progress,
            )
        }

        Text(
            title,
            modifier = Modifier.padding(top = 5.dp),
            color = TextMain,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            subtitle,
            color = TextMuted,
            fontSize = 9.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        if (onRemove != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each button's description names the title, so accessibility services can tell
                // apart the watch and remove buttons of different cards.
                TextButton(
                    onClick = onClick,
                    modifier = Modifier
                        .height(28.dp)
                        .semantics { contentDescription = "Assistir $title" },
                    contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp)
                ) { Text("Assistir", color = Orange, fontSize = 9.sp, maxLines = 1) }
                TextButton(
                    onClick = onRemove,
                    modifier = Modifier
                        .height(28.dp)
                        .semantics { contentDescription = "Remover $title" },
                    contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp)
                ) { Text("Tirar", color = TextMuted, fontSize = 9.sp, maxLines = 1) }
            }
        }
    }
}

@Composable
private fun CatalogPosterCardContent(
    poster: String?,
    title: String,
    badge: String,
    progress: Float?,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // A null or blank poster URL draws the tinted placeholder and loads nothing.
        if (!poster.isNullOrBlank()) {
            AsyncImage(
                model = poster,
                contentDescription = "Capa de $title",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Placeholder tint picked deterministically from the title
            val palette = listOf(
                Color(0xFF49312B),
                Color(0xFF392741),
                Color(0xFF20404A),
                Color(0xFF3D292A),
                Color(0xFF354033),
            )
            // floorMod keeps the index in 0..4 even for a negative hash: a hash of -7 gives 3,
            // where -7 % 5 would give -2 and fail the lookup. String.hashCode depends only on the
            // characters, so a title always gets the same tint.
            val color = palette[Math.floorMod(title.hashCode(), palette.size)]
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(color.copy(alpha = .90f))
                    .padding(10.dp),
                contentAlignment = Alignment.BottomStart,
            ) {
                Text(
                    title.uppercase(),
                    color = TextMain,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The badge chip is drawn over either the image or the placeholder, even when badge is
        // empty.
        Text(
            badge,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(6.dp)
                .background(Bg.copy(alpha = .82f), RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp, vertical = 3.dp),
            color = TextMain,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
        )
        // A 38 dp translucent strip across the bottom lies under the progress bar.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(38.dp)
                .background(Bg.copy(alpha = .42f)),
        )
        // The progress bar appears only for a non-null progress. The lambda form lets the
        // indicator read the value when it draws.
        progress?.let {
            LinearProgressIndicator(
                progress = { it },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(4.dp),
                color = Orange,
                trackColor = Border,
            )
        }
    }
}

private fun SemanticsPropertyReceiver.catalogPosterResumeDescription(title: String) {
    contentDescription = "Retomar $title"
}

private fun SemanticsPropertyReceiver.catalogPosterRemoveDescription(title: String) {
    contentDescription = "Excluir $title de Continuar assistindo"
}

@Composable
private fun PlayerScreen(
    identity: DeviceIdentity,
    playlistKey: String,
    channel: Channel,
    streamFormat: String,
    onBack: () -> Unit
) {

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Both back-button states are keyed on the channel URL, so a new channel starts with the
    // button hidden and the count at zero.
    val backButtonVisible = remember(channel.url) {
        mutableStateOf(false)
    }

    val backButtonRevealCount = remember(channel.url) {
        mutableIntStateOf(0)
    }

    val backButtonRevealCountState = backButtonRevealCount.intValue

    // Hide the back button a while after the last interaction with the player.
    LaunchedEffect(backButtonRevealCountState) {
        // The effect relaunches on every count change and cancels the pending delay, so the button
        // hides 3.5 s after the last key or touch. The zero check skips the first launch, when
        // nothing has been revealed.
        if (backButtonRevealCount.intValue > 0) {
            delay(3500)
            backButtonVisible.value = false
        }
    }

    // Only a ComponentActivity context can be switched to fullscreen. Any other context passes
    // null, and fullscreenEffect then changes nothing.
    val activity = context as? ComponentActivity
    DisposableEffect(activity) {
        fullscreenEffect(activity, this)
    }

    // Resume is tracked only for channels in the movies or series section that are not adult.
    val trackResume = setOf("movies", "series").any { it == channel.section } && !channel.isAdult

    // The player is rebuilt whenever the stream format or URL changes. HLS and MPEG-TS or TS get
    // explicit MIME types, and any other format leaves the MIME type unset, so ExoPlayer decides
    // from the URI. A saved position is sought before prepare, so playback starts there.
    val player = remember(streamFormat, channel.url) {
        ExoPlayer.Builder(context).build().apply {
            val mediaItemBuilder = MediaItem.Builder()
                .setUri(channel.url)
            when (streamFormat) {
                "HLS" -> mediaItemBuilder.setMimeType("application/x-mpegURL")
                "MPEG-TS", "TS" -> mediaItemBuilder.setMimeType("video/mp2t")
            }

            val mediaItem = mediaItemBuilder.build()
            setMediaItem(mediaItem)
            if (trackResume) {
                identity.resumeEntry(playlistKey, channel)?.let { previous ->
                    seekTo(previous.positionMs)
                }
            }
            prepare()
            playWhenReady = true
        }
    }

    // The effect is keyed on the player and the lifecycle owner, so a rebuilt player gets a new
    // listener and observer. The previous effect is disposed through its PlayerDisposable.
    DisposableEffect(player, lifecycleOwner) {
        progressEffect(
            player,
            lifecycleOwner,
            trackResume,
            identity,
            playlistKey,
            channel,
            this
        )
    }

    // Periodically save the playback position of resumable content.
    LaunchedEffect(player, trackResume, playlistKey, channel.url) {
        if (!trackResume) return@LaunchedEffect

        // The first save comes 3 s after start and then one every 3 s. The loop ends only when a
        // key change or leaving the composition cancels the effect, and storeProgress still skips
        // saving while the duration is unknown.
        delay(3_000)

        while (true) {
            storeProgress(trackResume, player, identity, playlistKey, channel)
            delay(3_000)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {

        // factory creates the PlayerView once and hands it the reveal states, so key and touch
        // input can show the back button.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { androidContext ->
                createPlayerView(player, backButtonVisible, backButtonRevealCount, androidContext)
            }
        )

        val backButtonVisibleState = backButtonVisible.value

        // Fades in and out with backButtonVisible, in the top-left corner over the video.
        AnimatedVisibility(
            visible = backButtonVisibleState,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(10.dp),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            revealButtonContent(onBack, this)
        }
    }
}

// Player screen helpers: back-button reveal, fullscreen handling, progress saving
// and lifecycle hooks.

private fun isBackButtonRevealed(
    state: MutableState<Boolean>
): Boolean = state.value

private fun setBackButtonRevealed(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun revealCount(
    state: MutableIntState
): Int = state.intValue

/**
 * Increments the count even when the button is already visible, because the count change is what
 * restarts the hide timer in PlayerScreen.
 */
private fun revealBackButton(
    showBackButton: MutableState<Boolean>,
    backButtonRevealCount: MutableIntState
) {
    setBackButtonRevealed(showBackButton, true)
    setIntState(backButtonRevealCount, revealCount(backButtonRevealCount) + 1)
}

@Suppress("DEPRECATION")
fun fullscreenEffect(
    activity: ComponentActivity?,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val window = activity?.window
    val decorView = window?.decorView
    // The orientation and flags in force before the change are captured first. They go to
    // SystemUiRestoreDisposable together with the activity and the view.
    val previousRequestedOrientation = activity?.requestedOrientation
    val previousSystemUiVisibility = decorView?.systemUiVisibility

    if (activity != null && decorView != null) {
        // Forces landscape and hides the status and navigation bars in immersive-sticky mode,
        // where a swipe shows the bars only briefly. These view flags are deprecated, hence the
        // suppression.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    return SystemUiRestoreDisposable(
        activity,
        decorView,
        scope,
        previousRequestedOrientation,
        previousSystemUiVisibility
    )
}

fun storeProgress(
    saveProgress: Boolean,
    player: ExoPlayer,
    identity: DeviceIdentity,
    playlistKey: String,
    channel: Channel
) {
    // ExoPlayer reports an unknown duration as a negative constant, so this check skips saving
    // before the media is prepared, and a zero position is skipped too. Example: duration 5400000
    // ms and position 120000 ms → saved.
    if (saveProgress && player.duration > 0L && player.currentPosition > 0L) {
        identity.saveResumeEntry(
            playlistKey = playlistKey,
            channel = channel,
            positionMs = player.currentPosition,
            durationMs = player.duration
        )
    }
}

fun progressEffect(
    player: ExoPlayer,
    lifecycleOwner: LifecycleOwner,
    saveProgress: Boolean,
    identity: DeviceIdentity,
    playlistKey: String,
    channel: Channel,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // The listener and the lifecycle observer are created here and handed to PlayerDisposable
    // together with the player, so the disposable holds everything this effect registered.
    val listener = PlayerListener(
        saveProgress,
        identity,
        playlistKey,
        channel
    )
    player.addListener(listener)

    val observer = LifecycleEventObserver { owner, event ->
        onLifecycleEvent(
            saveProgress = saveProgress,
            player = player,
            identity = identity,
            playlistKey = playlistKey,
            channel = channel,
            owner = owner,
            event = event
        )
    }
    lifecycleOwner.lifecycle.addObserver(observer)

    return PlayerDisposable(
        lifecycleOwner,
        observer,
        player,
        listener,
        saveProgress,
        identity,
        playlistKey,
        channel
    )
}

fun onLifecycleEvent(
    saveProgress: Boolean,
    player: ExoPlayer,
    identity: DeviceIdentity,
    playlistKey: String,
    channel: Channel,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    // Saves on ON_PAUSE and ON_STOP, which covers moves to the background between the 3 s periodic
    // saves. storeProgress still applies its own checks.
    when (event) {
        Lifecycle.Event.ON_PAUSE,
        Lifecycle.Event.ON_STOP -> storeProgress(
            saveProgress = saveProgress,
            player = player,
            identity = identity,
            playlistKey = playlistKey,
            channel = channel
        )
        else -> Unit
    }
}

fun createPlayerView(
    player: ExoPlayer,
    showBackButton: MutableState<Boolean>,
    backButtonRevealCount: MutableIntState,
    ctx: Context
): PlayerView {
    return object : PlayerView(ctx) {
        // PlayerView keeps D-pad keys to show its controller and then passes keys to the focused
        // controller button, so a key listener on it never runs; every key passes through here.
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Only ACTION_DOWN reveals the button, so one key press counts once instead of also
            // counting its key-up.
            if (event.action == KeyEvent.ACTION_DOWN) {
                revealBackButton(showBackButton, backButtonRevealCount)
            }
            // Calling super lets the player view handle the key as usual.
            return super.dispatchKeyEvent(event)
        }
    }.apply {
        this.player = player
        useController = true
        // The buffering spinner shows only while playWhenReady is true.
        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        isFocusable = true
        isFocusableInTouchMode = true
        // Focus is requested in a post so it runs after the view is attached. The focused view is
        // the one that receives D-pad keys.
        post { requestFocus() }
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                revealBackButton(showBackButton, backButtonRevealCount)
            }
            // Returning false leaves the touch unconsumed, so PlayerView still handles it and
            // toggles its controller.
            false
        }
    }
}

@Composable
fun revealButtonContent(
    onClick: () -> Unit,
    scope: AnimatedVisibilityScope
) {
    // The rounded translucent black backdrop keeps the back label visible over bright video.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.62f), RoundedCornerShape(22.dp)),
        content = ComposableSingletonsMainActivityKt.backButtonLabel
    )
}

// Fetches the device configuration from the panel and then loads the selected M3U playlist,
// either from inline content or from its URL, reusing the cached copy on HTTP 304.
internal suspend fun syncAndLoad(mac: String, identity: DeviceIdentity, playlistId: Int? = null, onPartialList: suspend (LoadedList) -> Unit = {}): LoadedList = withContext(Dispatchers.IO) {
    // The request is a JSON POST with a 15 s connect timeout and a 25 s read timeout.
    val apiUrl = URL(panelUrl("https://panel.example/api/device-config.php"))
    val conn = apiUrl.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"; conn.connectTimeout = 15000; conn.readTimeout = 25000
    conn.doOutput = true; conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    // The outer finally disconnects the panel connection on every path, including the early
    // returns and the recursive retry.
    try {
        // The body always carries the MAC. It adds playlist_id only when a specific playlist was
        // asked for.
        val payload = JSONObject().put("mac", mac)
        if (playlistId != null) payload.put("playlist_id", playlistId)
        conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // A 2xx reply is read from inputStream and any other reply from errorStream. When there is
        // no error stream, an empty stream is read instead, and parsing the empty text makes
        // JSONObject throw JSONException.
        val raw = (if (code in 200..299) conn.inputStream else conn.errorStream ?: ByteArrayInputStream(ByteArray(0)))
            .use { it.bufferedReader().readText() }
        val json = JSONObject(raw)
        // A stale playlist id is retried once without an id. The recursive call passes null, so
        // this branch cannot fire again. Example: playlist 12 requested → 404 with
        // playlist_not_found → the request is repeated with no playlist_id.
        if (code == 404 && json.optString("error") == "playlist_not_found" && playlistId != null) {
            return@withContext syncAndLoad(mac, identity, null, onPartialList)
        }
        if (code !in 200..299) {
            // Other failures first go through deviceAccessException, and handleAppError shows the
            // resulting access exception as a notice. Otherwise invalid_device gets its own
            // message, and anything else reports the HTTP code.
            deviceAccessException(json)?.let { throw it }
            val msg = if (json.optString("error") == "invalid_device") "Dispositivo não cadastrado ou inativo. Confira o MAC VelriRix no painel." else "Não foi possível acessar o painel (HTTP $code)."
            throw IllegalStateException(msg)
        }

        when (json.optString("status")) {
            "no_playlist" -> throw IllegalStateException("Dispositivo reconhecido, mas ainda sem lista vinculada no painel.")
            "ok" -> {
                val playlistsJson = json.optJSONArray("playlists")
                val playlists = buildList {
                    // A missing playlists array gives an empty option list. Each entry's id
                    // defaults to 0 and its name to a generic label when absent.
                    if (playlistsJson != null) for (i in 0 until playlistsJson.length()) {
                        val item = playlistsJson.getJSONObject(i)
                        add(PlaylistOption(item.optInt("id"), item.optString("name", "Lista")))
                    }
                }
                // Sem o objeto "selected", a playlist é montada a partir dos campos de nível superior da resposta.
                val selected = json.optJSONObject("selected") ?: JSONObject()
                    .put("name", json.optString("name", "Minha lista"))
                    .put("type", json.optString("type", "m3u"))
                    .put("source", json.getJSONObject("source"))
                // A positive selected id wins. Otherwise the requested playlistId is kept only
                // when the reply listed playlists. Example: selected id 0, playlists present, 5
                // requested → 5; no playlists array → null.
                val responseId = selected.optInt("id", 0).takeIf { it > 0 }
                    ?: if (playlistsJson != null) playlistId else null
                val name = selected.optString("name", "Minha lista")
                // Only type m3u passes, and a missing type counts as m3u.
                if (selected.optString("type", "m3u") != "m3u") throw IllegalStateException("Esta versão aceita listas M3U. A lista selecionada usa outro formato.")
                val source = selected.getJSONObject("source")
                // Inline content needs no second download. It is encoded to UTF-8 bytes and
                // streamed with its exact byte length.
                if (source.has("content")) {
                    val content = source.getString("content").toByteArray(Charsets.UTF_8)
                    return@withContext identity.finishPlaylistStream(content.inputStream(), name, responseId, playlists, content.size.toLong(), onPartialList = onPartialList)
                }
                val url = source.getString("url")
                if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) throw IllegalStateException("O link M3U precisa começar com http://.")
                val playlistConnection = URL(url).openConnection() as HttpURLConnection
                // An IllegalStateException passes through with its own message. Any other failure
                // in this block, I/O or parsing alike, becomes a generic download error naming the
                // list. The playlist connection is disconnected in every case.
                try {
                    playlistConnection.connectTimeout = 20000
                    playlistConnection.readTimeout = 30000
                    // The gzip request and the conditional headers have to be set before
                    // responseCode is read, because reading it sends the request.
                    playlistConnection.setRequestProperty("Accept-Encoding", "gzip")
                    identity.addConditionalHeaders(playlistConnection, responseId)
                    val playlistCode = playlistConnection.responseCode
                    // A 304 can only be answered from the cached copy. If
                    // useCachedPlaylistIfUnchanged returns none, an error asks for another reload.
                    if (playlistCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        return@withContext identity.useCachedPlaylistIfUnchanged(responseId, playlists)
                            ?: throw IllegalStateException("O servidor informou que a lista não mudou, mas não há uma cópia válida no aparelho. Toque em recarregar novamente.")
                    }
                    if (playlistCode !in 200..299) throw IllegalStateException("A lista ‘$name’ respondeu HTTP $playlistCode.")
                    val etag = playlistConnection.getHeaderField("ETag")
                    val lastModified = playlistConnection.getHeaderField("Last-Modified")
                    // For gzip bodies the stream is unwrapped and the length is passed as -1,
                    // because Content-Length counts compressed bytes, not what the decoded stream
                    // yields. ETag and Last-Modified are passed on with the stream.
                    val gzip = playlistConnection.getHeaderField("Content-Encoding")?.contains("gzip", true) == true
                    identity.finishPlaylistStream(if (gzip) GZIPInputStream(playlistConnection.inputStream) else playlistConnection.inputStream, name, responseId, playlists, if (gzip) -1L else playlistConnection.contentLengthLong, etag, lastModified, onPartialList)
                } catch (e: IllegalStateException) { throw e } catch (_: Exception) { throw IllegalStateException("Não foi possível baixar ‘$name’. Confira o link HTTP.") } finally { playlistConnection.disconnect() }
                }
            else -> throw IllegalStateException("Resposta inesperada do painel.")
        }
    } finally { conn.disconnect() }
}
