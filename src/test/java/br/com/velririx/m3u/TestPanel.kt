/*
 * A JUnit rule that runs a MockWebServer as the panel the app talks to. before installs a
 * dispatcher that records every request and routes it by path without the query. device-config
 * goes to the replaceable deviceConfig function with the parsed JSON body, app-config returns
 * appConfig, and any other path is looked up in files, with 404 as the fallback. The panel URL is
 * published as a system property while the rule is active and cleared in after. The companion
 * builds the JSON and M3U responses and the playlist text the tests use.
 */
package br.com.velririx.m3u

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * The reseller panel of a test: a local server that the app reaches through velririx.panel.url.
 * device-config answers from [deviceConfig], app-config from [appConfig], other paths from [files].
 */
class TestPanel : ExternalResource() {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * By default every device is unknown, until link or a test replaces this. It is volatile
     * because tests assign it while the server thread reads it.
     */
    @Volatile var deviceConfig: (JSONObject) -> MockResponse = { json(404, JSONObject().put("error", "invalid_device")) }
    @Volatile var appConfig: JSONObject = JSONObject()
    /**
     * Keyed by path without the query. Each factory runs on the server thread for each request, so
     * it may block, as SyncTest does with a latch.
     */
    val files = java.util.concurrent.ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.path.orEmpty().substringBefore('?')
                return when (path) {
                    "/api/device-config.php" -> deviceConfig(JSONObject(request.body.clone().readUtf8()))
                    "/api/app-config.php" -> json(200, appConfig)
                    else -> files[path]?.invoke(request) ?: MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        // Set only after start, when the server's port is known.
        System.setProperty("velririx.panel.url", url(""))
    }

    override fun after() {
        System.clearProperty("velririx.panel.url")
        server.shutdown()
    }

    /**
     * The trailing slash is trimmed so that a path starting with "/" joins without doubling it.
     */
    fun url(path: String): String = server.url("/").toString().trimEnd('/') + path
    /**
     * Bodies of the device-config requests, in arrival order.
     */
    fun deviceRequests(): List<JSONObject> =
        requests.filter { it.path == "/api/device-config.php" }.map { JSONObject(it.body.clone().readUtf8()) }

    /** Links the playlists to every device; the chosen one (or the first) is served by URL. */
    fun link(vararg playlists: Pair<Int, String>) {
        // A missing playlist_id selects the first pair, and an id not among the pairs gets 404
        // playlist_not_found. For example, link(1 to "Lista A", 2 to "Lista B") with playlist_id 2
        // answers Lista B with source /list2.m3u.
        deviceConfig = { body ->
            val wanted = body.optInt("playlist_id", playlists.first().first)
            val selected = playlists.firstOrNull { it.first == wanted }
            if (selected == null) json(404, JSONObject().put("error", "playlist_not_found"))
            else json(200, JSONObject().put("status", "ok")
                .put("playlists", JSONArray(playlists.map { JSONObject().put("id", it.first).put("name", it.second) }))
                .put("selected", JSONObject().put("id", selected.first).put("name", selected.second)
                    .put("source", JSONObject().put("url", url("/list${selected.first}.m3u")))))
        }
    }

    companion object {
        fun json(code: Int, body: JSONObject): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

        fun m3u(text: String): MockResponse = MockResponse().setHeader("Content-Type", "audio/x-mpegurl").setBody(Buffer().writeUtf8(text))

        /** One #EXTINF entry per line of "title|group|url|extra attributes". */
        fun playlist(vararg entries: String): String = "#EXTM3U\n" + entries.joinToString("") { entry ->
            val (title, group, url) = entry.split('|')
            val extra = entry.split('|').getOrNull(3).orEmpty()
            "#EXTINF:-1 group-title=\"$group\" $extra,$title\n$url\n"
        }
    }
}
