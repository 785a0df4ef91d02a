package br.com.velririx.m3u

/**
 * One playlist the panel links to this device, as listed in the playlist dialog.
 */
data class PlaylistOption(
    val id: Int,
    val name: String,
)
