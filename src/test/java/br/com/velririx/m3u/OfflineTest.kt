/*
 * Checks what the app keeps on disk between runs. A restart with the panel failing still opens the
 * cached list without an error. A later sync sends the stored ETag, and the 304 that comes back
 * leaves the channel database file in place. Caches from older layouts, a saved m3u file and a
 * channel table without the newer columns, are migrated on start and their rows reclassified.
 */
package br.com.velririx.m3u

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

/** App coroutines resume on the main thread (switching and reloading lay out lists right after IO work). */
@Config(qualifiers = "w411dp-h891dp")
class OfflineTest : AppTest() {
    private fun file(name: String) = File(compose.activity.filesDir, name)
    /**
     * Two equal keys taken before and after a sync mean the database file on disk was neither
     * deleted nor replaced.
     */
    private fun inode(file: File) = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java).fileKey()
    private fun waitForHome(name: String) = compose.waitUntil(20_000) { hasText(name) && hasText("TV ao vivo") }

    @Test fun restartShowsCachedListWithoutPanelAndA304KeepsIt() {
        // The device starts unpaired; the list is linked only once that screen is up.
        waitForText("não cadastrado")
        // Only a request that carries the ETag "v1" gets a 304; any other gets the playlist with
        // that ETag.
        panel.files["/list1.m3u"] = { request ->
            if (request.getHeader("If-None-Match") == "\"v1\"") MockResponse().setResponseCode(304)
            else TestPanel.m3u(TestPanel.playlist("Canal Um|Esportes|http://tv.test/live/1.ts")).setHeader("ETag", "\"v1\"")
        }
        panel.link(1 to "Lista A")
        // Moves the Compose clock by 5 s so the app's next panel check sees the new link.
        compose.mainClock.advanceTimeBy(5_000)
        waitForHome("Lista A")

        val linked = panel.deviceConfig
        // The linked answer is set aside, and every device-config request now fails with a 500, so
        // the restart must rely on the cache.
        panel.deviceConfig = { TestPanel.json(500, JSONObject().put("error", "server_error")) }
        compose.activityRule.scenario.recreate()
        waitForHome("Lista A")
        click("TV ao vivo")
        waitForText("Canal Um", 20_000)
        assertFalse(hasText("Não foi possível carregar a lista"))

        panel.deviceConfig = linked
        val cached = inode(file("mediabox-channels.db"))
        // The list downloads are counted first so that the single request made by the sync can be
        // picked out.
        val downloads = panel.requests.count { it.path == "/list1.m3u" }
        compose.onNodeWithContentDescription("Sincronizar").performClick()
        waitForText("Lista carregada por completo.", 20_000)
        val recheck = panel.requests.filter { it.path == "/list1.m3u" }.drop(downloads).single()
        // The sync must revalidate with the stored ETag instead of downloading the list afresh.
        assertEquals("\"v1\"", recheck.getHeader("If-None-Match"))
        assertEquals(cached, inode(file("mediabox-channels.db")))
        waitForText("Canal Um", 20_000)
    }

    @Test fun olderCachesAreMigratedOnStart() {
        // The list name is stored under the older "cached-name" key, which the home screen must
        // still show.
        val prefs = compose.activity.getSharedPreferences("mediabox-device", 0)
        prefs.edit().putString("cached-name", "Lista Antiga").commit()
        // An older raw playlist file is loaded on start and then deleted.
        file("mediabox-last-good.m3u").writeText(TestPanel.playlist("Filme Antigo|Lançamentos|http://tv.test/filme1.mp4"))
        compose.activityRule.scenario.recreate()
        waitForHome("Lista Antiga")
        click("Filmes")
        waitForText("Filme Antigo", 20_000)
        assertFalse(file("mediabox-last-good.m3u").exists())
        click("← Voltar")

        // A database from before the section, adult and series columns: they are added and every row reclassified.
        file("mediabox-channels.db").delete()
        // The table lacks the section, series and adult columns, and its three rows have only a
        // title, URL and group.
        SQLiteDatabase.openOrCreateDatabase(file("mediabox-channels.db"), null).use { db ->
            db.execSQL("CREATE TABLE channels (id INTEGER PRIMARY KEY, title TEXT NOT NULL, url TEXT NOT NULL, group_name TEXT NOT NULL, logo TEXT)")
            db.execSQL("INSERT INTO channels(title,url,group_name) VALUES ('Jornal','http://tv.test/live/2.ts','Notícias'), " +
                "('Filme Velho','http://tv.test/movie/3.mp4','Vários'), ('Casa S01E02','http://tv.test/4.mp4','Séries')")
        }
        prefs.edit().putString("cached-name", "Lista Velha").commit()
        compose.activityRule.scenario.recreate()
        waitForHome("Lista Velha")
        click("Filmes")
        waitForText("Filme Velho", 20_000)
        SQLiteDatabase.openDatabase(file("mediabox-channels.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT section||'/'||series_name||'/'||season_number||'/'||episode_number||'/'||is_adult FROM channels ORDER BY id", null).use {
                val rows = generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
                // Each row reads section/series/season/episode/adult: Jornal in Notícias becomes
                // live, Filme Velho becomes movies, and Casa S01E02 in Séries becomes series Casa,
                // season 1, episode 2; none is adult, and empty series names give "//".
                assertEquals(listOf("live//0/0/0", "movies//0/0/0", "series/Casa/1/2/0"), rows)
            }
        }
    }
}
