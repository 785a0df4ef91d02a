package br.com.velririx.m3u

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Asks the panel which playlists belong to this device and caches the result in the identity.
private suspend fun refreshPlaylistOptions(mac: String, identity: DeviceIdentity): List<PlaylistOption> {
    return withContext(Dispatchers.IO) {
        val endpoint = URL("https://panel.iptv-service.example/api/device-config.php")
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }

        try {
            val payload = JSONObject().apply {
                put("mac", mac)
            }
            connection.outputStream.use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode
            val source = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: ByteArray(0).inputStream()
            }
            val responseBody = source.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // The body is parsed before the status check so error replies can carry an error code;
            // a body that isn't JSON throws here.
            val body = JSONObject(responseBody)
            if (responseCode !in 200..299) {
                // A device-access error takes precedence over the generic HTTP message.
                val accessException = deviceAccessException(body)
                if (accessException != null) {
                    throw accessException
                }
                val message = if (body.optString("error") == "invalid_device") {
                    "Dispositivo não cadastrado ou inativo. Confira o MAC StreamNova no painel."
                } else {
                    "Não foi possível consultar as listas do painel (HTTP $responseCode)."
                }
                throw IllegalStateException(message)
            }

            // "no_playlist" counts as success: the cached list is cleared so playlists removed in
            // the panel stop showing.
            if (body.optString("status") == "no_playlist") {
                identity.saveAvailablePlaylists(emptyList())
                return@withContext emptyList()
            }
            // Any other status fails without touching the cached list.
            if (body.optString("status") != "ok") {
                throw IllegalStateException("Resposta inesperada do painel ao consultar as listas.")
            }

            val arr = body.optJSONArray("playlists")
            val playlists = if (arr == null) {
                emptyList()
            } else {
                (0 until arr.length()).map { index ->
                    val item = arr.getJSONObject(index)
                    // A missing id becomes 0 and a missing name becomes "Lista".
                    PlaylistOption(
                        id = item.optInt("id"),
                        name = item.optString("name", "Lista")
                    )
                }
            }
            identity.saveAvailablePlaylists(playlists)
            playlists
        } finally {
            // Runs on every path, including the early empty return and thrown errors.
            connection.disconnect()
        }
    }
}
