package br.com.velririx.m3u

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Fetches the device configuration from the panel and then loads the selected M3U playlist,
// either from inline content or from its URL, reusing the cached copy on HTTP 304.
private suspend fun syncAndLoad(mac: String, identity: DeviceIdentity, playlistId: Int?, onPartialList: suspend (LoadedList) -> Unit): LoadedList = withContext(Dispatchers.IO) {
    val apiUrl = URL("https://panel.example/api/device-config.php")
    val conn = apiUrl.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"; conn.connectTimeout = 15000; conn.readTimeout = 25000
    conn.doOutput = true; conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    try {
        val payload = JSONObject().put("mac", mac)
        if (playlistId != null) payload.put("playlist_id", playlistId)
        conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // errorStream can be null for error responses, so an empty stream stands in and the body
        // is still read the same way.
        val raw = (if (code in 200..299) conn.inputStream else conn.errorStream ?: ByteArrayInputStream(ByteArray(0)))
            .use { it.bufferedReader().readText() }
        val json = JSONObject(raw)
        if (code == 404 && json.optString("error") == "playlist_not_found" && playlistId != null) {
            // When the requested playlist no longer exists, the request is repeated once without
            // an id so the panel's default is used. The retry passes null, so this branch cannot
            // fire again.
            return@withContext syncAndLoad(mac, identity, null, onPartialList)
        }
        if (code !in 200..299) {
            // Device-access errors take priority over the generic HTTP messages below.
            deviceAccessException(json)?.let { throw it }
            val msg = if (json.optString("error") == "invalid_device") "Dispositivo não cadastrado ou inativo. Confira o MAC VelriRix no painel." else "Não foi possível acessar o painel (HTTP $code)."
            throw IllegalStateException(msg)
        }

        when (json.optString("status")) {
            "no_playlist" -> throw IllegalStateException("Dispositivo reconhecido, mas ainda sem lista vinculada no painel.")
            "ok" -> {
                val playlistsJson = json.optJSONArray("playlists")
                val playlists = buildList {
                    if (playlistsJson != null) for (i in 0 until playlistsJson.length()) {
                        val item = playlistsJson.getJSONObject(i)
                        add(PlaylistOption(item.optInt("id"), item.optString("name", "Lista")))
                    }
                }
                // Sem o objeto "selected", a playlist é montada a partir dos campos de nível superior da resposta.
                val selected = json.optJSONObject("selected") ?: JSONObject()
                    .put("name", json.optString("name", "Minha lista"))
                    .put("type", json.optString("type", "m3u"))
                    .put("source", json.getJSONObject("source"))
                // A positive id in "selected" wins. Otherwise the requested id is kept only when
                // the response also listed playlists.
                val responseId = selected.optInt("id", 0).takeIf { it > 0 }
                    ?: if (playlistsJson != null) playlistId else null
                val name = selected.optString("name", "Minha lista")
                if (selected.optString("type", "m3u") != "m3u") throw IllegalStateException("Esta versão aceita listas M3U. A lista selecionada usa outro formato.")
                val source = selected.getJSONObject("source")
                if (source.has("content")) {
                    val content = source.getString("content").toByteArray(Charsets.UTF_8)
                    // Inline content has an exact byte length in UTF-8, which is passed as the
                    // total size.
                    return@withContext identity.finishPlaylistStream(content.inputStream(), name, responseId, playlists, content.size.toLong(), partialCallback = onPartialList)
                }
                val url = source.getString("url")
                // Only http and https schemes are accepted, in any letter case.
                if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) throw IllegalStateException("O link M3U precisa começar com http://.")
                val playlistConnection = URL(url).openConnection() as HttpURLConnection
                try {
                    playlistConnection.connectTimeout = 20000
                    playlistConnection.readTimeout = 30000
                    playlistConnection.setRequestProperty("Accept-Encoding", "gzip")
                    identity.addConditionalHeaders(playlistConnection, responseId)
                    val playlistCode = playlistConnection.responseCode
                    // A 304 is only valid if a cached copy for this id still exists. Otherwise the
                    // user is asked to reload.
                    if (playlistCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        return@withContext identity.useCachedPlaylistIfUnchanged(responseId, playlists)
                            ?: throw IllegalStateException("O servidor informou que a lista não mudou, mas não há uma cópia válida no aparelho. Toque em recarregar novamente.")
                    }
                    if (playlistCode !in 200..299) throw IllegalStateException("A lista ‘$name’ respondeu HTTP $playlistCode.")
                    val etag = playlistConnection.getHeaderField("ETag")
                    val lastModified = playlistConnection.getHeaderField("Last-Modified")
                    val gzip = playlistConnection.getHeaderField("Content-Encoding")?.contains("gzip", true) == true
                    // With gzip, Content-Length counts compressed bytes, so -1 marks the decoded
                    // size as unknown.
                    identity.finishPlaylistStream(if (gzip) GZIPInputStream(playlistConnection.inputStream) else playlistConnection.inputStream, name, responseId, playlists, if (gzip) -1L else playlistConnection.contentLengthLong, etag, lastModified, onPartialList)
                } catch (e: IllegalStateException) { throw e } catch (_: Exception) { throw IllegalStateException("Não foi possível baixar ‘$name’. Confira o link HTTP.") } finally { playlistConnection.disconnect() }
                }
            else -> throw IllegalStateException("Resposta inesperada do painel.")
        }
    } finally { conn.disconnect() }
}
