/*
 * Drives the home screen on a phone and on a TV against a panel that links two lists and serves a
 * five-entry playlist, two of whose entries sit in adult groups. The phone test checks the logo,
 * section tiles and list picker, then turns the phone sideways to reach the banner. The TV test
 * plants a resume entry, restarts and checks the sidebar, greeting, banner and shelves, and that
 * adult entries stay out of them. A third test runs a reload by hand and cancels it mid-snackbar.
 */
package br.com.velririx.m3u

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

class HomeTest : AppTest() {
    /**
     * Set in init, so the panel already serves the playlist and both lists when the rule chain
     * launches the activity.
     */
    init {
        panel.files["/list1.m3u"] = { TestPanel.m3u(TestPanel.playlist(
            "Canal Um|Canais Abertos|http://tv.example/live/1.ts",
            "Filme Alfa|Filmes Ação|http://tv.example/movie/2.mp4",
            "Filme Proibido|Adultos|http://tv.example/movie/3.mp4",
            "Serie Beta S01E01|Séries Netflix|http://tv.example/series/4.mp4",
            "Serie Quente S01E01|Séries Adultos|http://tv.example/series/5.mp4",
        )) }
        panel.link(1 to "Lista A", 2 to "Lista B")
    }

    private fun requested(path: String) = panel.requests.any { it.path == path }

    /** The panel's app-config offers one banner; the app reads it again when it restarts. */
    private fun offerBanner() {
        // The banner image is served by the panel itself, so a request for /banner.png shows the
        // app tried to draw it.
        panel.appConfig = JSONObject().put("banners", JSONArray().put(JSONObject().put("title", "Promo Verão").put("url", panel.url("/banner.png"))))
    }

    @Test fun phoneHomeShowsLogoSectionsListAndBanner() {
        offerBanner()
        compose.waitUntil(20_000) { hasText("Séries") }
        compose.onNode(hasContentDescription("Logo VelriRix")).assertExists()
        listOf("TV ao vivo", "Filmes", "Séries").forEach { compose.onNodeWithText(it).assertExists() }
        // Tapping the current list's name opens the picker, which has the heading Listas and the
        // other linked list.
        compose.onNodeWithText("Lista A").performClick()
        compose.waitUntil(20_000) { hasText("Listas") && hasText("Lista B") }

        // A phone turned sideways shows the banner beside the section tiles.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land")
        compose.activityRule.scenario.recreate()
        // The banner is detected by its image request to the panel, not by any text.
        compose.waitUntil(20_000) { requested("/banner.png") }
    }

    @Config(qualifiers = "w1280dp-h720dp-land-television")
    @Test fun tvHomeShowsSidebarGreetingBannerAndShelves() {
        offerBanner()
        compose.waitUntil(20_000) { hasText("Filmes adicionados recentemente") }
        // The entry stops at 60_000 of 120_000 ms, so the shelf reads "Retomar em 01:00"; the
        // restart makes the home read it.
        DeviceIdentity(compose.activity).saveResumeEntry("1",
            Channel("Filme Alfa", "http://tv.example/movie/2.mp4", "Filmes Ação", section = "movies"), 60_000, 120_000)
        compose.activityRule.scenario.recreate()
        compose.waitUntil(20_000) { hasText("Continuar assistindo") && hasText("Filmes adicionados recentemente") }
        listOf("Pesquisar", "Início", "TV ao vivo", "Filmes", "Séries", "Trocar lista", "Mudar fluxo", "Sincronizar",
            "Seja bem-vindo", "Promo Verão", "Retomar em 01:00", "Filme Alfa").forEach { assertTrue(it, hasText(it)) }
        // Filme Proibido is in the Adultos group, so the movie shelf must leave it out.
        assertFalse(hasText("Filme Proibido"))
        // The shelves are a lazily composed list, found as the scrollable node that holds the
        // resume shelf; scrolling to the key "recent-series" composes the series shelf.
        compose.onNode(hasScrollToKeyAction() and hasAnyDescendant(withText("Continuar assistindo"))).performScrollToKey("recent-series")
        // The entry "Serie Beta S01E01" appears on the shelf under its series name alone.
        compose.waitUntil(20_000) { hasText("Séries adicionadas recentemente") && hasText("Serie Beta") }
        assertFalse(hasText("Serie Quente"))
    }

    /** Sincronizar cancelled while its snackbar shows (the app is left then) reports no failure. */
    @Test fun aSyncCancelledWhileItsSnackbarShowsShowsNoError() {
        compose.waitUntil(20_000) { hasText("Séries") }
        val identity = DeviceIdentity(compose.activity)
        val snackbar = SnackbarHostState()
        val errorDialog = mutableStateOf<String?>(null)
        runBlocking {
            // ReloadLoadedList is called directly, with fresh states; the loop waits until its
            // snackbar is up, and only then is the job cancelled.
            val sync = launch { ReloadLoadedList(identity, snackbar, mutableStateOf(false), mutableStateOf(identity.id),
                mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(""), mutableStateOf(""),
                mutableStateOf(identity.cachedAppPersonalization()), mutableStateOf(null), errorDialog).run() }
            while (snackbar.currentSnackbarData == null) delay(10)
            sync.cancelAndJoin()
        }
        // The cancellation must not be reported through the error dialog state.
        assertNull(errorDialog.value)
    }
}
