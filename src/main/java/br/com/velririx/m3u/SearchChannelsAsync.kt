/*
 * Runs SearchChannelsInIo on Dispatchers.IO and suspends the caller until its result returns.
 */
package br.com.velririx.m3u

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pesquisa canais na thread de IO. */
internal class SearchChannelsAsync(private val identity: DeviceIdentity, private val query: String) {
    suspend operator fun invoke() = withContext(Dispatchers.IO) { SearchChannelsInIo(identity, query)() }
}
