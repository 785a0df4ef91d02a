/*
 * Checks how the panel's app-config personalizes the app. Each test sets the config and then
 * restarts the activity so the app reads it. On a TV the greeting shows, banners rotate at the
 * configured interval and only the TV background is fetched. On a phone the DNS rewrites change
 * stored channel URLs, and the mobile background and reseller logo load. The last good config is
 * kept when a later app-config request fails.
 */
package br.com.velririx.m3u

import androidx.compose.ui.test.hasContentDescription
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class PersonalizationTest : AppTest() {
    init {
        // The two live channels differ only in host, old.example against old.example.net, which
        // lets the test see exactly which URLs a rewrite touches.
        panel.files["/list1.m3u"] = { TestPanel.m3u(TestPanel.playlist(
            "Canal Um|Canais Abertos|http://old.example/live/1.ts",
            "Canal Dois|Canais Abertos|http://old.example.net/live/2.ts",
            "Filme Alfa|Filmes Ação|http://tv.example/movie/3.mp4",
        )) }
        panel.link(1 to "Lista A")
    }

    private fun requested(path: String) = panel.requests.any { it.path == path }
    private fun appConfigRequests() = panel.requests.count { it.path.orEmpty().startsWith("/api/app-config.php") }
    /**
     * Reads the stored live URLs from the app's database, not from the screen.
     */
    private fun storedUrls() = DeviceIdentity(compose.activity).queryChannels("live", null, 10, 0).map { it.url }
    private fun logoShown() = compose.onAllNodes(hasContentDescription("Logo da revenda")).fetchSemanticsNodes().isNotEmpty()

    /** The panel's app-config; the app reads it again when it restarts. */
    private fun configure(extra: JSONObject.() -> Unit) {
        // Both backgrounds are offered, so the request the app makes shows which form factor it
        // chose.
        panel.appConfig = JSONObject().put("backgrounds", JSONObject().put("mobile", panel.url("/bg-mobile.jpg")).put("tv", panel.url("/bg-tv.jpg")))
            .apply(extra)
        // Waiting for Filmes first lets the activity finish its first start before the restart.
        compose.waitUntil(20_000) { hasText("Filmes") }
        compose.activityRule.scenario.recreate()
    }

    @Config(qualifiers = "w1280dp-h720dp-land-television")
    @Test fun tvShowsRotatingBannersGreetingAndTvBackground() {
        configure {
            put("client_name", "Ana").put("banner_interval_seconds", 3).put("banners", JSONArray()
                .put(JSONObject().put("title", "Promo Um").put("url", panel.url("/b1.png")))
                .put(JSONObject().put("title", "Promo Dois").put("url", panel.url("/b2.png"))))
        }
        compose.waitUntil(20_000) { hasText("Seja bem-vindo, Ana") && hasText("Promo Um") }
        // With a 3 s interval, moving the clock by 3_000 ms replaces Promo Um with Promo Dois.
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitUntil { hasText("Promo Dois") }
        assertFalse(hasText("Promo Um"))
        compose.waitUntil(20_000) { requested("/bg-tv.jpg") }
        assertFalse(requested("/bg-mobile.jpg"))
    }

    @Test fun phoneRewritesStoredUrlsAndKeepsTheLastConfigOffline() {
        configure {
            put("reseller", JSONObject().put("logo_url", panel.url("/logo.png")))
            put("dns_rewrites", JSONArray().put(JSONObject().put("from", "http://old.example/").put("to", panel.url("/"))))
        }
        compose.waitUntil(20_000) { "http://old.example/live/1.ts" !in storedUrls() }
        assertEquals(setOf(panel.url("/live/1.ts"), "http://old.example.net/live/2.ts"), storedUrls().toSet())
        compose.waitUntil(20_000) { requested("/bg-mobile.jpg") && logoShown() }
        assertFalse(requested("/bg-tv.jpg"))

        // The panel's app-config fails: the app keeps the last good one.
        val online = panel.server.dispatcher
        // All other paths go to the earlier dispatcher, while app-config gets a 500 and is added
        // to panel.requests here so that appConfigRequests still counts it.
        panel.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (!request.path.orEmpty().startsWith("/api/app-config.php")) online.dispatch(request)
                else MockResponse().setResponseCode(500).also { panel.requests += request }
        }
        val before = appConfigRequests()
        compose.activityRule.scenario.recreate()
        compose.waitUntil(20_000) { appConfigRequests() > before }
        // The wait for the logo to disappear is expected to time out; runCatching swallows the
        // timeout, and the assertion then proves the logo stayed for those 3 s.
        runCatching { compose.waitUntil(3_000) { !logoShown() } }
        assertTrue(logoShown())
    }
}
