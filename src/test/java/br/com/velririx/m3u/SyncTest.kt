/*
 * Exercises playlist download and storage through the test panel. It covers the polling interval
 * for an unlinked device and a gzip list held back across a pause and resume. It also covers the
 * error dialog for a non-M3U body, an HTTP 404 and an oversized download, followed by an inline
 * list that loads. linkSource replaces the device-config answer with one selected playlist given
 * by URL or inline content. Results are checked by reading the app's channels database directly,
 * with each row flattened to pipe-joined columns and nulls shown as empty text.
 */
package br.com.velririx.m3u

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h891dp")
class SyncTest : AppTest() {
    /**
     * The reseller's support phone must appear in the error dialog with its spaces and dash
     * removed.
     */
    init { panel.appConfig = JSONObject().put("reseller", JSONObject().put("support_phone", "+55 11 98888-7777")) }

    /** The panel links one playlist named [name] whose source is [source]. */
    private fun linkSource(name: String, source: JSONObject) {
        panel.deviceConfig = { TestPanel.json(200, JSONObject().put("status", "ok")
            .put("selected", JSONObject().put("id", 7).put("name", name).put("source", source))) }
    }

    /**
     * Compresses whatever write produces and marks the response with Content-Encoding: gzip, so
     * the list arrives compressed.
     */
    private fun gzip(write: BufferedSink.() -> Unit): MockResponse =
        MockResponse().setHeader("Content-Encoding", "gzip").setBody(Buffer().also { GzipSink(it).buffer().use(write) })

    /**
     * Opens the database read-only; ORDER BY id keeps the rows in the sequence the assertions
     * list.
     */
    private fun channelRows(): List<String> = SQLiteDatabase.openDatabase(
        File(compose.activity.filesDir, "mediabox-channels.db").path, null, SQLiteDatabase.OPEN_READONLY,
    ).use { db ->
        db.rawQuery("SELECT title,url,group_name,logo,section,is_adult,series_name,season_number,episode_number FROM channels ORDER BY id", null)
            .use { c -> buildList { while (c.moveToNext()) add((0 until c.columnCount).joinToString("|") { c.getString(it).orEmpty() }) } }
    }

    /**
     * Every error dialog must show the message, the device's MAC for copying and the support
     * phone. It must also be gone after Fechar, before the next step starts.
     */
    private fun dialogShows(message: String) {
        waitForText("Não foi possível carregar a lista", 20_000)
        assertTrue(tree(), hasText(message))
        assertTrue("MAC to copy missing:\n" + tree(), hasText(shownMac()!!))
        assertTrue(tree(), hasText("+5511988887777"))
        compose.onNodeWithText("Fechar").performClick()
        compose.waitUntil(5_000) { !hasText("Não foi possível carregar a lista") }
    }

    @Test fun unknownDeviceWaitsThenLinkedGzipListLoadsAcrossAResumeAndIsStored() {
        waitForText("Dispositivo não cadastrado ou inativo. Confira o MAC VelriRix no painel.", 20_000)
        // The panel is asked again every 5 s: about four times in 20 s.
        compose.mainClock.autoAdvance = false
        val asked = panel.deviceRequests().size
        repeat(200) { compose.mainClock.advanceTimeBy(100); Thread.sleep(10) }
        assertTrue(panel.deviceRequests().size - asked in 3..4)

        // The latch holds back the list response until the activity has been paused and resumed,
        // so the download spans that change.
        val gate = CountDownLatch(1)
        // The entries cover a logo attribute, a plain movie, explicit series attributes, a series
        // known only by its SxxEyy title inside a movie group, and an adult group.
        panel.files["/lista.m3u"] = { gate.await(20, TimeUnit.SECONDS); gzip { writeUtf8(TestPanel.playlist(
            "Globo HD|Canais Abertos|http://tv.example/a/1.ts|tvg-logo=\"http://img.example/globo.png\"",
            "Matrix|Filmes Ação|http://tv.example/vod/2.mp4",
            "Piloto|Séries Netflix|http://tv.example/s/3.mp4|series-name=\"Dark\" season=\"1\" episode=\"2\"",
            "Dark S02E05|Filmes|http://tv.example/series/4.mp4",
            "Quente|Adultos XXX|http://tv.example/5.ts",
        )) } }
        linkSource("Lista do Cliente", JSONObject().put("url", panel.url("/lista.m3u")))
        // The next poll, within 5 s, finds the list.
        repeat(60) { if (panel.requests.none { it.path == "/lista.m3u" }) { compose.mainClock.advanceTimeBy(100); Thread.sleep(10) } }
        compose.mainClock.autoAdvance = true
        compose.waitUntil(20_000) { panel.requests.any { it.path == "/lista.m3u" } }
        // The person leaves the app (e.g. to WhatsApp) and comes back while the list downloads.
        compose.activityRule.scenario.run { moveToState(Lifecycle.State.STARTED); moveToState(Lifecycle.State.RESUMED) }
        gate.countDown()

        waitForText("Lista sincronizada com sucesso.", 20_000)
        waitForText("Lista do Cliente")
        // Columns are title, url, group, logo, section, adult flag, series name, season and
        // episode. Dark S02E05 gets series Dark, season 2 and episode 5 from its title alone.
        assertEquals(listOf(
            "Globo HD|http://tv.example/a/1.ts|Canais Abertos|http://img.example/globo.png|live|0||0|0",
            "Matrix|http://tv.example/vod/2.mp4|Filmes Ação||movies|0||0|0",
            "Piloto|http://tv.example/s/3.mp4|Séries Netflix||series|0|Dark|1|2",
            "Dark S02E05|http://tv.example/series/4.mp4|Filmes||series|0|Dark|2|5",
            "Quente|http://tv.example/5.ts|Adultos XXX||live|1||0|0",
        ), channelRows())
    }

    @Test fun badFailingOrOversizedDownloadOpensErrorDialogThenInlineListLoads() {
        panel.files["/lista.m3u"] = { TestPanel.m3u("<html><body>Página de erro</body></html>") }
        linkSource("Lista do Cliente", JSONObject().put("url", panel.url("/lista.m3u")))
        dialogShows("O link não parece entregar uma lista M3U válida.")

        panel.files.remove("/lista.m3u")
        compose.onNodeWithText("Carregar lista").performClick()
        dialogShows("A lista ‘Lista do Cliente’ respondeu HTTP 404.")

        // Over 256 MB once unzipped: the limit counts the bytes read, not a declared length.
        val comment = "#" + "x".repeat(16_000) + "\n"
        val huge = gzip { writeUtf8("#EXTM3U\n"); repeat(16_800) { writeUtf8(comment) } }
        panel.files["/lista.m3u"] = { huge }
        compose.onNodeWithText("Carregar lista").performClick()
        dialogShows("A lista excede o limite de 256 MB.")

        // The content starts with a byte-order mark that must not spoil parsing. Inline content
        // replaces the URL source.
        linkSource("Lista Inline", JSONObject().put("content", "\uFEFF" + TestPanel.playlist("Globo|Canais|http://tv.example/1.ts")))
        compose.onNodeWithText("Carregar lista").performClick()
        waitForText("Lista Inline", 20_000)
        assertEquals(listOf("Globo|http://tv.example/1.ts|Canais||live|0||0|0"), channelRows())
    }
}
