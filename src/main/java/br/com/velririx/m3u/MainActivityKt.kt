package br.com.velririx.m3u

import android.content.res.Configuration
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val Bg = Color(0xFF111315)
private val Panel = Color(0xFF1B1E22)
private val TextMain = Color(0xFFF5F6F7)
private val TextMuted = Color(0xFFA3ABB5)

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
private suspend fun handleAppError(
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
    // Only DeviceAccessException takes the access-notice path. Any other error just sets the alert
    // text, using the fallback when the error has no message.
    val accessException = error as? DeviceAccessException

    if (accessException == null) {
        setAlertMessage(alertState, error.message ?: fallback)
        return
    }

    // The refresh runs on the IO dispatcher so the caller's thread is not blocked. It reads the
    // device id as it is at this moment.
    val refreshedPersonalization = withContext(Dispatchers.IO) {
        identity.refreshAppPersonalization(readDeviceId(deviceIdState))
    }

    // The refreshed personalization is stored before the support phone is chosen, so the screen
    // and the saved notice agree.
    setPersonalization(personalizationState, refreshedPersonalization)

    // The reseller's phone wins. The exception's phone is used only when the reseller's phone is
    // blank or whitespace.
    val personalizedSupportPhone = refreshedPersonalization.resellerSupportPhone.ifBlank {
        accessException.supportPhone
    }

    // A null exception message is saved as an empty string. The on-screen body, set below, keeps
    // the null.
    identity.saveAccessNotice(
        heading = accessException.heading,
        message = accessException.message ?: "",
        supportPhone = personalizedSupportPhone
    )

    setSupportPhone(supportPhoneState, personalizedSupportPhone)
    setHeadingText(headingState, accessException.heading)
    setBodyText(bodyState, accessException.message)
    // An access notice replaces playback: the list and channel are cleared, and the alert is
    // cleared so no error dialog opens over the notice.
    setLoadedList(loadedListState, null)
    setChannel(channelState, null)
    setAlertMessage(alertState, null)
}

/**
 * The observer is attached for the life of the effect and removed in onDispose, so it never
 * outlives the composition that created it.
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

private fun onLifecycleEvent(
    wasStartedState: MutableState<Boolean>,
    startCountState: MutableIntState,
    event: Lifecycle.Event
) {
    // Only ON_START matters. Stop, resume and other events leave both counters untouched.
    if (event != Lifecycle.Event.ON_START) {
        return
    }

    // The first start only marks the screen as started; later starts are counted.
    if (readWasStarted(wasStartedState)) {
        // The count is 0 after the first start and 1 after the second, e.g. after returning from
        // the background.
        setStartCount(startCountState, readStartCount(startCountState) + 1)
    } else {
        setWasStarted(wasStartedState, true)
    }
}

@Composable
private fun velriRixAppContent(
    alertState: MutableState<String?>,
    titleState: MutableState<String?>,
    identity: DeviceIdentity,
    supportPhoneState: MutableState<String?>,
    headingState: MutableState<String?>,
    personalizationState: MutableState<AppPersonalization>,
    scope: kotlinx.coroutines.CoroutineScope,
    snackbarHostState: SnackbarHostState,
    channelState: MutableState<Channel?>,
    startCountState: MutableIntState,
    panelVisibleState: MutableState<Boolean>,
    dialogOpenState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    menuOpenState: MutableState<Boolean>,
    searchState: MutableState<String>,
    loadedListState: MutableState<LoadedList?>,
    bodyState: MutableState<String?>,
    retryCountState: MutableIntState,
    wasStartedState: MutableState<Boolean>,
) {
    // Any non-null message opens the dialog, even an empty one. Dismissing it sets the message
    // back to null.
    if (readAlertMessage(alertState)?.let { true } == true) {
        AlertDialog(
            onDismissRequest = { setAlertMessage(alertState, null) },
            confirmButton = {
                alertConfirmButton(alertState = alertState)
            },
            title = {
                Text(text = readLoadError(titleState) ?: "Não foi possível carregar a lista")
            },
            text = {
                alertText(
                    identity = identity,
                    alertState = alertState,
                    supportPhoneState = supportPhoneState,
                    headingState = headingState,
                )
            },
            containerColor = Panel,
            titleContentColor = TextMain,
            textContentColor = TextMuted,
        )
    }

    val configuration = LocalConfiguration.current
    // uiMode holds several flag fields. Masking with UI_MODE_TYPE_MASK keeps only the device type,
    // so night-mode bits don't affect the TV check.
    val isTv = (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // TV and mobile use separate background URLs from the current personalization. The choice is
    // made again on every recomposition.
    val backgroundUrl = if (isTv) {
        readPersonalization(personalizationState).tvBackground
    } else {
        readPersonalization(personalizationState).mobileBackground
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Bg,
    ) {
        surfaceContent(
            backgroundUrl = backgroundUrl,
            identity = identity,
            scope = scope,
            snackbarHostState = snackbarHostState,
            supportPhoneState = supportPhoneState,
            channelState = channelState,
            titleState = titleState,
            headingState = headingState,
            personalizationState = personalizationState,
            startCountState = startCountState,
            panelVisibleState = panelVisibleState,
            dialogOpenState = dialogOpenState,
            loadingState = loadingState,
            refreshingState = refreshingState,
            menuOpenState = menuOpenState,
            searchState = searchState,
            alertState = alertState,
            loadedListState = loadedListState,
            bodyState = bodyState,
            retryCountState = retryCountState,
            wasStartedState = wasStartedState,
        )
    }
}
