/*
 * Checks that the chosen stream format is stored and decides the MIME type the player is given. On
 * television the Mudar fluxo dialog sets HLS, which must survive recreating the activity. On a
 * phone the gear dialog ignores an unknown entry and stores TS. The movie URL has no extension, so
 * the MIME type can only come from the chosen format.
 */
package br.com.velririx.m3u

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import androidx.compose.ui.test.hasText as withText

class StreamFormatTest : AppTest() {
    private fun home() {
        panel.link(1 to "Lista A")
        panel.files["/list1.m3u"] = { TestPanel.m3u(TestPanel.playlist("Filme Um|Filmes|${panel.url("/movie/1")}")) }
        waitForText("Lista A", 20_000)
        // The snackbar covers the phone's section tiles until it goes.
        compose.waitUntil(20_000) { !hasText("Lista sincronizada com sucesso.") }
    }

    /**
     * Replaces the text of the dialog's single text field; onNode fails if more than one field
     * matches.
     */
    private fun choose(format: String) = compose.onNode(hasSetTextAction()).performTextReplacement(format)

    /** The MIME type of the media item the player was given. */
    private fun playerMime(): String? {
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        compose.waitUntil(20_000) { find(compose.activity.window.decorView)?.player != null }
        return compose.runOnIdle { find(compose.activity.window.decorView)!!.player!!.currentMediaItem!!.localConfiguration!!.mimeType }
    }

    @Test @Config(qualifiers = "w1280dp-h720dp-land-television")
    fun hlsChosenInMudarFluxoSurvivesRestartAndReachesThePlayer() {
        home()
        compose.onNode(hasClickAction() and withText("Mudar fluxo")).performClick()
        choose("HLS")
        compose.onNodeWithText("Fechar").performClick()
        // Recreating the activity proves the HLS choice was persisted, not just held in memory.
        compose.activityRule.scenario.recreate()
        waitForText("Filmes adicionados recentemente", 20_000)
        compose.onNode(hasClickAction() and withText("Filme Um", ignoreCase = true)).performClick()
        assertEquals("application/x-mpegURL", playerMime())
    }

    @Test fun phoneGearKeepsOnlyKnownFormats() {
        home()
        compose.onNode(hasContentDescription("Formato de transmissão")).performClick()
        choose("XYZ")
        // XYZ is not a known format, so the stored value stays at the automatic default.
        assertEquals("Automático (lista)", DeviceIdentity(compose.activity).streamFormat())
        choose("TS")
        assertEquals("TS", DeviceIdentity(compose.activity).streamFormat())
        compose.onNodeWithText("Fechar").performClick()
        compose.onNode(hasClickAction() and withText("Filmes")).performClick()
        compose.waitUntil(20_000) { hasText("Filme Um") }
        compose.onNode(hasClickAction() and withText("Filme Um")).performClick()
        assertEquals("video/mp2t", playerMime())
    }
}
