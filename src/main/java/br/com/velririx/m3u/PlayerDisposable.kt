/*
 * Tears down a player when its Compose effect is disposed. dispose saves progress through
 * storeProgress, then removes the lifecycle observer and the player listener, and finally releases
 * the player.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val listener: PlayerListener,
    private val shouldTrack: Boolean,
    private val identity: DeviceIdentity,
    private val playlistKey: String,
    private val channel: Channel
) : DisposableEffectResult {
    override fun dispose() {
        // Progress is stored first, while the player has not yet been released.
        storeProgress(
            this.shouldTrack,
            this.player,
            this.identity,
            this.playlistKey,
            this.channel
        )
        this.lifecycleOwner.lifecycle.removeObserver(this.observer)
        this.player.removeListener(this.listener)
        this.player.release()
    }
}
