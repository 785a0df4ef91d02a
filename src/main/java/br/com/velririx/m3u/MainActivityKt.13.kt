package br.com.velririx.m3u

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

// Player screen helpers: back-button reveal, fullscreen handling, progress saving
// and lifecycle hooks. setRevealCount is declared elsewhere in this file.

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

private fun revealBackButton(
    showBackButton: MutableState<Boolean>,
    backButtonRevealCount: MutableIntState
) {
    setBackButtonRevealed(showBackButton, true)
    // The count rises on every reveal, even when the flag is already true, so each touch or key
    // press gives a new state value.
    setRevealCount(backButtonRevealCount, revealCount(backButtonRevealCount) + 1)
}

@Suppress("DEPRECATION")
fun fullscreenEffect(
    activity: ComponentActivity?,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Both values are read before anything is changed, so the dispose result gets the orientation
    // and UI flags the screen had before fullscreen was applied.
    val window = activity?.window
    val decorView = window?.decorView
    val previousRequestedOrientation = activity?.requestedOrientation
    val previousSystemUiVisibility = decorView?.systemUiVisibility

    // With no activity or no window, nothing is changed, but a dispose result is still returned.
    if (activity != null && decorView != null) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // IMMERSIVE_STICKY keeps the bars hidden again after a swipe briefly shows them.
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    return disposeFullscreen(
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
    deviceId: DeviceIdentity,
    streamUrl: String,
    channel: Channel
) {
    // ExoPlayer reports an unknown duration as a negative value, so streams with no known length
    // are never saved, and neither is a position of zero.
    if (saveProgress && player.duration > 0L && player.currentPosition > 0L) {
        deviceId.saveResumeEntry(
            streamUrl = streamUrl,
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
    deviceId: DeviceIdentity,
    streamUrl: String,
    channel: Channel,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val listener = progressListener(
        saveProgress = saveProgress,
        deviceId = deviceId,
        streamUrl = streamUrl,
        channel = channel
    )
    player.addListener(listener)

    val observer = LifecycleEventObserver { owner, event ->
        onLifecycleEvent(
            saveProgress = saveProgress,
            player = player,
            deviceId = deviceId,
            streamUrl = streamUrl,
            channel = channel,
            owner = owner,
            event = event
        )
    }
    lifecycleOwner.lifecycle.addObserver(observer)

    // The listener and observer registered here are passed on, together with the save arguments,
    // for disposal.
    return disposeObserver(
        lifecycleOwner = lifecycleOwner,
        observer = observer,
        player = player,
        listener = listener,
        saveProgress = saveProgress,
        deviceId = deviceId,
        streamUrl = streamUrl,
        channel = channel
    )
}

fun onLifecycleEvent(
    saveProgress: Boolean,
    player: ExoPlayer,
    deviceId: DeviceIdentity,
    streamUrl: String,
    channel: Channel,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    when (event) {
        // Progress is stored on both pause and stop, so it is written before the screen leaves the
        // foreground.
        Lifecycle.Event.ON_PAUSE,
        Lifecycle.Event.ON_STOP -> storeProgress(
            saveProgress = saveProgress,
            player = player,
            deviceId = deviceId,
            streamUrl = streamUrl,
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
    return androidx.media3.ui.PlayerView(ctx).apply {
        this.player = player
        useController = true
        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        isFocusable = true
        isFocusableInTouchMode = true
        // Posted so that focus is requested once the view is attached, letting key events reach
        // it.
        post { requestFocus() }
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                revealBackButton(showBackButton, backButtonRevealCount)
            }
            // Returning false leaves the touch unconsumed, so the player controller still receives
            // it.
            false
        }
        setOnKeyListener { _, _, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                revealBackButton(showBackButton, backButtonRevealCount)
            }
            // Returning false lets the player view handle the key as usual.
            false
        }
    }
}

@Composable
fun revealButtonContent(
    onClick: () -> Unit,
    scope: AnimatedVisibilityScope
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.62f), RoundedCornerShape(22.dp))
    ) {
    }
}
