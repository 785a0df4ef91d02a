/*
 * Checks how the phone groups series episodes into titles and seasons, orders the episodes, goes
 * back a level at a time, and filters favourite titles. Titles such as "Casa S01E10" split into
 * series, season and episode, so the playlist yields three titles; Casa has two seasons and four
 * episodes. back calls the activity's back dispatcher on the UI thread. stars waits until a given
 * number of filled stars shows.
 */
package br.com.velririx.m3u

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h891dp")
class SeriesTest : AppTest() {
    private fun shows(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = compose.waitUntil(20_000) { shows(text) }
    /**
     * Top edge in root coordinates; a smaller value is higher on screen, and the ordering check
     * relies on that.
     */
    private fun top(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    private fun stars(n: Int) = compose.waitUntil(20_000) { compose.onAllNodesWithText("★").fetchSemanticsNodes().size == n }

    @Test fun seriesOpenSeasonsThenOrderedEpisodesGoBackAndKeepFavourites() {
        // Playlist order and title order both differ from episode order (1, 2, 10).
        panel.files["/list1.m3u"] = { TestPanel.m3u(TestPanel.playlist("Casa S01E10|Séries Drama|http://cdn/series/c10.mp4",
            "Casa S01E2|Séries Drama|http://cdn/series/c2.mp4", "Casa S01E1|Séries Drama|http://cdn/series/c1.mp4",
            "Casa S02E1|Séries Drama|http://cdn/series/c21.mp4", "Rua S01E01|Séries Drama|http://cdn/series/r1.mp4",
            "Riso S01E01|Séries Comédia|http://cdn/series/s1.mp4")) }
        panel.link(1 to "Lista A")
        // The app asks the panel again every 5 s of the Compose clock.
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); shows("TV ao vivo") }
        click("Séries")
        await("SÉRIES · 3 títulos")
        await("2 temporadas · 4 episódios")

        click("Casa")
        await("Temporada 01 · 3 episódios")
        assertTrue(shows("Temporada 02 · 1 episódios"))
        click("Temporada 01 · 3 episódios")
        await("Casa S01E10")
        // Episodes come in numeric order 1, 2, 10, not in text order, where E10 would sort before
        // E2.
        assertTrue(top("Casa S01E1") < top("Casa S01E2") && top("Casa S01E2") < top("Casa S01E10"))
        back()
        await("Temporada 02 · 1 episódios")
        back()
        await("SÉRIES · 3 títulos")
        await("Rua")

        // Each tap fills the first outline star left. The two taps star Casa and Riso, the first
        // two titles, as the favourites check confirms.
        compose.onAllNodesWithText("☆")[0].performClick()
        stars(1)
        compose.onAllNodesWithText("☆")[0].performClick()
        stars(2)
        click("★ Favoritos")
        await("SÉRIES · 2 títulos")
        await("Riso")
        assertTrue(shows("Casa") && !shows("Rua"))
    }
}
