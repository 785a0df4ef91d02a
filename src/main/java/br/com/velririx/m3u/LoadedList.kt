/*
 * Summary of a loaded playlist; groups maps each section key to its group names, and revision,
 * stamped at creation, keys screen state.
 */
package br.com.velririx.m3u

data class LoadedList(
    val name: String,
    val channelCount: Int,
    val groups: Map<String, List<String>>,
    val selectedPlaylistId: Int? = null,
    val availablePlaylists: List<PlaylistOption> = emptyList(),
    val revision: Long = System.currentTimeMillis(),
)
