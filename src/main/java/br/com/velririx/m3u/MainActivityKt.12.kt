package br.com.velririx.m3u

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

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

    // Keyed on the URL so that switching channel resets the button state and the interaction
    // counter.
    val backButtonVisible = remember(channel.url) {
        mutableStateOf(false)
    }

    val lastInteraction = remember(channel.url) {
        mutableIntStateOf(0)
    }

    val lastInteractionState = lastInteraction.intValue

    // Hide the back button a while after the last interaction with the player.
    LaunchedEffect(lastInteractionState) {
        // Zero means no interaction yet, so the button is not hidden. The effect is keyed on the
        // counter, so each new interaction cancels the pending hide and restarts the 3.5 s wait.
        if (lastInteraction.intValue > 0) {
            delay(3500)
            backButtonVisible.value = false
        }
    }

    // Null when the context is not a ComponentActivity.
    val activity = context as? ComponentActivity
    DisposableEffect(activity) {
        activityDisposableEffect(activity, this)
    }

    // Only non-adult items in the movies and series sections store or restore a position.
    val trackResume = setOf("movies", "series").any { it == channel.section } && !channel.isAdult

    val player = remember(streamFormat, channel.url) {
        ExoPlayer.Builder(context).build().apply {
            val mediaItemBuilder = MediaItem.Builder()
                .setUri(channel.url)
            // Other formats leave the MIME type unset, and the player works it out from the URI.
            when (streamFormat) {
                "HLS" -> mediaItemBuilder.setMimeType("application/x-mpegURL")
                "MPEG-TS", "TS" -> mediaItemBuilder.setMimeType("video/mp2t")
            }

            val mediaItem = mediaItemBuilder.build()
            setMediaItem(mediaItem)
            // The seek is queued before prepare(), so playback starts at the saved position
            // instead of at zero.
            if (trackResume) {
                identity.resumeEntry(playlistKey, channel)?.let { previous ->
                    seekTo(previous.positionMs)
                }
            }
            prepare()
            playWhenReady = true
        }
    }

    DisposableEffect(player, lifecycleOwner) {
        playerDisposableEffect(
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

        // The first save comes 3 s after start, then every 3 s. The loop ends only when the
        // coroutine is cancelled on a key change or on leaving composition.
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

        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { androidContext ->
                playerViewFor(player, backButtonVisible, lastInteraction, androidContext)
            }
        )

        val backButtonVisibleState = backButtonVisible.value

        AnimatedVisibility(
            visible = backButtonVisibleState,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(10.dp),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            backButtonContent(onBack, this)
        }
    }
}
