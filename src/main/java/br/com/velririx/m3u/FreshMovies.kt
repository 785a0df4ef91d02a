/*
 * Runs a movies query on the IO dispatcher, drops adult channels, and keeps at most the first
 * twelve that remain.
 */
package br.com.velririx.m3u

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun freshMovies(identity: DeviceIdentity): List<Channel> =
    withContext(Dispatchers.IO) {
        identity.queryChannels("movies", null, 60, 0, false)
            .filterNot { it.isAdult }
            .take(12)
    }
