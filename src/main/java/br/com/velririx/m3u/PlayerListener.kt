/*
 * When tracking is enabled and playback reaches STATE_ENDED, the listener asks identity to clear
 * this channel's resume entry under the playlist key.
 */
package br.com.velririx.m3u

import androidx.media3.common.Player

internal class PlayerListener(
    private val shouldTrack: Boolean,
    private val identity: DeviceIdentity,
    private val playlistKey: String,
    private val channel: Channel
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED && this.shouldTrack) {
            identity.clearResumeEntry(this.playlistKey, this.channel)
        }
    }
}
