/*
 * Drives the television layout through playback of a movie and a live channel, both served as
 * short WAV files by the test panel. home links one list and waits for the home screen. player
 * waits until the PlayerView found in the view tree reports a positive duration, so seeks land
 * inside known media. The tests then check full-screen and orientation handling, the back button
 * that hides itself, the resume position kept through DeviceIdentity, and that a live channel
 * never leaves a resume entry.
 */
package br.com.velririx.m3u

import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.espresso.Espresso
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w1280dp-h720dp-land-television")
class PlayerTest : AppTest() {
    /**
     * A getter, so the URL is built from the panel's server each time it is read rather than when
     * the test object is constructed.
     */
    private val movie get() = panel.url("/movie/1.wav")

    /** Home of a list with one movie and one live channel, both 120 s μ-law WAVs (the player knows their length). */
    private fun home() {
        // 120_000 one-byte mono samples at a byte rate of 1000 per second give the 120 s length.
        // 36 + data is the RIFF chunk size: the 44 + data file length minus the 8-byte RIFF
        // header.
        val data = 120_000
        val wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(7).putShort(1).putInt(1000).putInt(1000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data).array()
        // Links a single playlist with id 1, so the panel's device-config answer points the app at
        // /list1.m3u.
        panel.link(1 to "Lista A")
        panel.files["/list1.m3u"] = { TestPanel.m3u(TestPanel.playlist("Filme Um|Filmes|$movie", "Canal Um|Canais|${panel.url("/live/1.wav")}")) }
        panel.files["/movie/1.wav"] = { MockResponse().setBody(Buffer().write(wav)) }
        // The live channel reuses the movie's response factory, so both URLs return the same
        // bytes.
        panel.files["/live/1.wav"] = panel.files["/movie/1.wav"]!!
        waitForText("Filmes adicionados recentemente", 20_000)
    }

    /**
     * Depth-first search of the window's view tree for the first PlayerView. It is null when no
     * player is attached, and the tests use that to detect that playback was closed.
     */
    private fun playerView(): PlayerView? {
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(compose.activity.window.decorView)
    }

    /** The player on screen, once it knows the length of what it plays. */
    private fun player(): Player {
        // The duration is read inside runOnIdle because the Player must be used on the main
        // thread. Media3 reports an unknown duration as a negative value, so the wait ends only
        // once the media is prepared.
        compose.waitUntil(20_000) { playerView()?.player?.let { p -> compose.runOnIdle { p.duration } > 0 } == true }
        return playerView()!!.player!!
    }

    private fun seek(ms: Long) = compose.runOnIdle { playerView()!!.player!!.seekTo(ms) }
    /**
     * Accepts actual in [expected, expected + 1000). For example, with expected 40_000 any saved
     * position from 40_000 to 40_999 passes.
     */
    private fun assertNear(expected: Long, actual: Long) = assertTrue("$actual", actual in expected until expected + 1_000)
    /**
     * Reads the resume entries that the app stored under key "1", so the assertions check what was
     * persisted rather than what is on screen.
     */
    private fun saved() = DeviceIdentity(compose.activity).resumeEntries("1")

    @Test fun movieOpensFullScreenSavesItsPlaceAndResumesThere() {
        home()
        // Kept so the test can check that closing the player restores the orientation requested
        // before playback.
        val orientation = compose.activity.requestedOrientation
        compose.onNode(hasClickAction() and withText("Filme Um", ignoreCase = true)).performClick()
        val player = player()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, compose.activity.requestedOrientation)
        assertTrue(compose.activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        assertEquals(movie, player.currentMediaItem!!.localConfiguration!!.uri.toString())

        assertFalse(hasText("‹  Voltar"))
        // A tap on the centre of the screen is what reveals the back button.
        compose.onRoot().performTouchInput { down(center); up() }
        assertTrue(hasText("‹  Voltar"))

        seek(40_000)
        // Three seconds of the Compose clock let the timed save run. The 40 s saved here later
        // shows as "Retomar em 00:40".
        compose.mainClock.advanceTimeBy(3_000)
        assertNear(40_000, saved().single().positionMs)

        // The button hides 3.5 s after the last touch or key; a key of the remote shows it again.
        compose.runOnIdle { playerView()!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)) }
        compose.onNodeWithText("‹  Voltar").performClick()
        waitForText("Continuar assistindo")
        assertEquals(orientation, compose.activity.requestedOrientation)
        assertTrue(hasText("Filmes adicionados recentemente") && hasText("Retomar em 00:40"))
        // 40 s of a 120 s movie is one third, so the current value of the progress bar must fall
        // within 0.33..0.34.
        compose.onNode(SemanticsMatcher("1/3 watched") {
            (it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current ?: 0f) in 0.33f..0.34f
        }, useUnmergedTree = true).assertExists()

        compose.onNode(hasContentDescription("Assistir Filme Um")).performClick()
        // Opening the movie from the resume row must start playback at the saved place.
        assertNear(40_000, player().currentPosition)
        Espresso.pressBack()
        compose.waitUntil(20_000) { playerView() == null }
        assertEquals(orientation, compose.activity.requestedOrientation)

        // Removing the entry must hide the resume row and leave no stored entries.
        compose.onNode(hasContentDescription("Remover Filme Um")).performClick()
        compose.waitUntil(5_000) { !hasText("Continuar assistindo") }
        assertEquals(emptyList<ResumeEntry>(), saved())
    }

    @Test fun savesOnPauseAndOnCloseClearsAtTheEndAndNeverSavesLive() {
        home()
        compose.onNode(hasClickAction() and withText("Filme Um", ignoreCase = true)).performClick()
        player()
        // A key also shows the back button, which hides 3.5 s after the last touch or key.
        compose.runOnIdle { compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)) }
        assertTrue(hasText("‹  Voltar"))
        compose.mainClock.advanceTimeBy(3_600)
        assertFalse(hasText("‹  Voltar"))

        seek(50_000)
        // Moving to STARTED pauses the activity, and that pause alone must save the 50 s position.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertNear(50_000, saved().single().positionMs)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)

        seek(70_000)
        Espresso.pressBack()
        waitForText("Retomar em 01:10")

        compose.onNode(hasContentDescription("Assistir Filme Um")).performClick()
        // With the clock held, no timed save runs: the end of playback itself clears the entry.
        val end = player().duration
        compose.mainClock.autoAdvance = false
        seek(end)
        compose.waitUntil(20_000) { compose.runOnIdle { playerView()!!.player!!.playbackState } == Player.STATE_ENDED }
        assertEquals(emptyList<ResumeEntry>(), saved())
        compose.mainClock.autoAdvance = true
        Espresso.pressBack()

        compose.onNode(hasClickAction() and withText("TV ao vivo")).performClick()
        compose.waitUntil(20_000) { hasText("Canal Um") }
        compose.onNode(hasClickAction() and withText("Canal Um")).performClick()
        assertEquals(panel.url("/live/1.wav"), player().currentMediaItem!!.localConfiguration!!.uri.toString())
        // Seeking, letting the clock run, and a pause and resume together cover every save
        // trigger; none of them may save a live channel.
        seek(40_000)
        compose.mainClock.advanceTimeBy(3_000)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        Espresso.pressBack()
        compose.waitUntil(20_000) { playerView() == null }
        assertEquals(emptyList<ResumeEntry>(), saved())
    }
}
