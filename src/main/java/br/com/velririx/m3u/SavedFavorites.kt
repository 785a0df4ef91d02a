/*
 * Returns the identity's favorite keys for a playlist and active value, unchanged.
 */
package br.com.velririx.m3u

private suspend fun savedFavorites(
    identity: DeviceIdentity,
    playlistKey: String,
    active: String,
): Set<String> = identity.favorites(playlistKey, active)
