/*
 * Calls identity.searchChannels with the query and a fixed 100.
 */
package br.com.velririx.m3u

internal class SearchChannelsInIo(private val identity: DeviceIdentity, private val query: String) {
    suspend operator fun invoke() = identity.searchChannels(query, 100)
}
