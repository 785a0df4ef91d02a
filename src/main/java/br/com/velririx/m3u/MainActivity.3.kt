package br.com.velririx.m3u

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val Bg = Color(0xFF111315)

internal val Panel = Color(0xFF1B1E22)

internal val Orange = Color(0xFFFF861A)

// Root composable: keeps the app state, loads the cached and linked playlist on start and applies the theme.
@Composable
internal fun VelriRixApp(identity: DeviceIdentity) {
    val cachedAccessNotice = remember(identity) { identity.savedAccessNotice() }
    var id by remember { mutableStateOf(identity.id) }
    var status by remember { mutableStateOf("Cadastre este dispositivo no painel para vinculá-lo à sua lista.") }
    var loaded by remember { mutableStateOf<LoadedList?>(null) }
    var selected by remember { mutableStateOf<Channel?>(null) }
    var importedReference by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var actionError by remember { mutableStateOf<String?>(null) }
    var supportPhone by remember { mutableStateOf(cachedAccessNotice?.supportPhone ?: "") }
    var accessHeading by remember { mutableStateOf(cachedAccessNotice?.heading) }
    var accessMessage by remember { mutableStateOf(cachedAccessNotice?.message) }
    var lastAutoError by remember { mutableStateOf<String?>(null) }
    var hasCheckedPlayableCache by remember { mutableStateOf(false) }
    var syncCounter by remember { mutableIntStateOf(0) }
    var syncOnResume by remember { mutableStateOf(false) }
    var initialSyncResolved by remember { mutableStateOf(false) }
    var panelRecognized by remember { mutableStateOf(false) }
    var panelHasPlaylist by remember { mutableStateOf(false) }
    var appPersonalization by remember { mutableStateOf(identity.cachedAppPersonalization()) }
    var streamFormat by remember(identity) { mutableStateOf(identity.streamFormat()) }
    val scope = rememberCoroutineScope()
    val snackHost = remember { SnackbarHostState() }

    LaunchedEffect(syncCounter, id) {
        val fresh = withContext(Dispatchers.IO) { identity.fresh(id) }
        appPersonalization = fresh
        // A blank reseller phone leaves the current supportPhone as it is.
        fresh.resellerSupportPhone.takeIf { it.isNotBlank() }?.let { supportPhone = it }
    }

    // This is keyed on loaded != null rather than loaded, so it reruns only when a list appears or
    // disappears, not on every new list.
    LaunchedEffect(id, loaded != null) {
        if (loaded != null) {
            appPersonalization = withContext(Dispatchers.IO) { identity.cachedPersonalization(id) }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Every resume triggers a resync through syncCounter, which reruns both effects
                // keyed on it. A set syncOnResume skips exactly one resume.
                if (!syncOnResume) syncCounter += 1
                syncOnResume = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    LaunchedEffect(id, syncCounter) {
        // A manual sync is running, so this pass is skipped. It does not retry afterwards; only
        // the next syncCounter or id change runs it again.
        if (busy) return@LaunchedEffect
        val remembered = withContext(Dispatchers.IO) { identity.cached() }
        // The cache only fills an empty screen. A list already in memory is never replaced by the
        // cached one.
        if (loaded == null && remembered != null) loaded = remembered
        hasCheckedPlayableCache = true
        initialSyncResolved = remembered != null
        // When a cached list exists, only its options are refreshed and the effect returns without
        // entering the retry loop.
        if (remembered != null) {
            try {
                val options = refreshPlaylistOptions(id, identity)
                panelRecognized = true
                panelHasPlaylist = options.isNotEmpty()
                loaded = loaded?.copy(options = options)
                accessHeading = null
                accessMessage = null
                supportPhone = ""
                identity.clearAccessNotice()
            } catch (denied: DeviceAccessException) {
                panelRecognized = false
                val fresh = withContext(Dispatchers.IO) { identity.fresh(id) }
                appPersonalization = fresh
                val reference = fresh.resellerSupportPhone.ifBlank { denied.supportPhone }
                identity.saveAccessNotice(denied.heading, denied.message.orEmpty(), reference)
                supportPhone = reference
                accessHeading = denied.heading
                accessMessage = denied.message
                loaded = null
                selected = null
                panelRecognized = false
            } catch (_: Exception) {
                Unit
            }
            return@LaunchedEffect
        }
        // Retries every 5 s only while the panel has no list for this device and nothing is
        // loaded. Success or any other error ends the loop, and a change of id or syncCounter
        // cancels it by restarting the effect.
        while (true) {
            var retryable = true
            if (!busy) {
                busy = true
                try {
                    loaded = syncAndLoad(id, identity)
                    panelRecognized = true
                    accessHeading = null
                    accessMessage = null
                    supportPhone = ""
                    identity.clearAccessNotice()
                    initialSyncResolved = true
                    status = "Lista sincronizada com sucesso."
                    // This is launched separately because showSnackbar suspends until the snackbar
                    // is dismissed, and the break below should not wait for that.
                    scope.launch { snackHost.showSnackbar(status) }
                    lastAutoError = null
                    busy = false
                    break
                } catch (e: Exception) {
                    initialSyncResolved = true
                    val message: String = e.message ?: "Aguardando lista vinculada no painel…"
                    val isDeviceAccessIssue = e is DeviceAccessException
                    if (isDeviceAccessIssue) {
                        loaded = null
                    }
                    // Non-access failures keep a loaded list and only report that the update
                    // failed.
                    status = if (loaded != null) {
                        "Não foi possível atualizar. Mantivemos a lista carregada."
                    } else {
                        message
                    }
                    // Detects the waiting state by matching text in the error message, so it
                    // depends on the server's wording. Access denials also count as waiting.
                    val isWaitingForPanel = message.contains("ainda sem lista vinculada", ignoreCase = true) || message.contains("não cadastrado ou inativo", ignoreCase = true) || isDeviceAccessIssue

                    // Each distinct message opens the error dialog only once, so a repeating
                    // failure does not reopen it on every retry.
                    if (!isWaitingForPanel && message != lastAutoError) {
                        actionError = message
                        lastAutoError = message
                    }
                    if (e is DeviceAccessException) {
                        val fresh = withContext(Dispatchers.IO) { identity.fresh(id) }
                        appPersonalization = fresh
                        val reference = fresh.resellerSupportPhone.ifBlank { e.supportPhone }
                        identity.saveAccessNotice(e.heading, e.message.orEmpty(), reference)
                        supportPhone = reference
                        accessHeading = e.heading
                        accessMessage = e.message
                        selected = null
                        actionError = null
                        lastAutoError = message
                    }
                    busy = false
                    if (isWaitingForPanel) loaded = null
                    retryable = isWaitingForPanel && loaded == null
                }
            }
            if (!retryable) break
            delay(5000)
        }
    }

    val colors = darkColorScheme(primary = Orange, background = Bg, surface = Panel)
    MaterialTheme(colorScheme = colors) {
        VelriRixScreen(actionError, { actionError = null }, accessHeading, identity, accessMessage, supportPhone, appPersonalization, scope, snackHost, busy, syncCounter, loaded, panelRecognized, panelHasPlaylist, id, status, selected, initialSyncResolved, streamFormat, importedReference, hasCheckedPlayableCache, {
            scope.launch {
                busy = true
                try {
                    loaded = syncAndLoad(id, identity)
                    panelRecognized = true
                    accessHeading = null
                    accessMessage = null
                    supportPhone = ""
                    identity.clearAccessNotice()
                    initialSyncResolved = true
                    status = "Lista sincronizada com sucesso."
                    // This is awaited inside the job, so busy stays true until the snackbar
                    // closes. Auto-sync skips its attempts while busy is true.
                    snackHost.showSnackbar(status)
                } catch (e: Exception) {
                    initialSyncResolved = true
                    status = e.message ?: "Aguardando lista vinculada no painel…"
                    if (e is DeviceAccessException) {
                        panelRecognized = false
                        val fresh = withContext(Dispatchers.IO) { identity.fresh(id) }
                        appPersonalization = fresh
                        loaded = null
                        selected = null
                        val reference = fresh.resellerSupportPhone.ifBlank { e.supportPhone }
                        identity.saveAccessNotice(e.heading, e.message.orEmpty(), reference)
                        supportPhone = reference
                        accessHeading = e.heading
                        accessMessage = e.message
                        panelHasPlaylist = false
                        snackHost.showSnackbar(e.message ?: e.heading)
                    } else {
                        actionError = e.message
                    }
                } finally {
                    busy = false
                }
            }
        })
    }
}
