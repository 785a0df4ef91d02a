/*
 * Hands back the identity's resume entries for the given playlist key unchanged.
 */
package br.com.velririx.m3u

suspend fun resumeEntriesFor(identity: DeviceIdentity, playlistKey: String): List<ResumeEntry> =
    identity.resumeEntries(playlistKey)
