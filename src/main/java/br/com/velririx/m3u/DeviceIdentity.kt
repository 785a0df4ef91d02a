package br.com.velririx.m3u

import android.content.Context
import androidx.activity.ComponentActivity
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/** The version of the category rules that the stored rows were classified with; an older one is migrated. */
private const val CATEGORY_MIGRATION_VERSION = 9

/**
 * Uses the activity only to reach its preferences, files directory and cache directory; every file
 * this class touches lives under those two directories.
 */
class DeviceIdentity(private val activity: ComponentActivity) {
    /**
     * One preferences file holds every setting here, so reset() clears identifier, favorites,
     * resume entries, playlist metadata and personalization together.
     */
    private val prefs = activity.getSharedPreferences("mediabox-device", Context.MODE_PRIVATE)
    /**
     * The cached database that queries read by default; imports never write it row by row but
     * replace the whole file, while DNS rewrites and schema migration update it in place.
     */
    private val databaseFile = File(activity.filesDir, "mediabox-channels.db")

    /**
     * Hashes the playlist key and section, joined by "|", with SHA-256 and appends the lowercase
     * hex digest, so any playlist key yields a fixed-length preference name; the section also
     * stays readable in the prefix, e.g. section "live" gives "favorites-live-" followed by 64 hex
     * characters.
     */
    private fun favoritesPreferenceKey(playlistKey: String, section: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$playlistKey|$section".toByteArray(Charsets.UTF_8))
        return "favorites-$section-" + digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns an empty set when nothing is stored; the result goes through toSet so callers do not
     * hold the set instance handed out by preferences.
     */
    fun favorites(playlistKey: String, section: String): Set<String> {
        return prefs.getStringSet(favoritesPreferenceKey(playlistKey, section), emptySet())
            .orEmpty()
            .toSet()
    }

    /**
     * Replaces the whole favorites set for this playlist and section; apply() writes to disk
     * asynchronously, but later reads in this process already see the new set.
     */
    fun saveFavorites(playlistKey: String, section: String, favorites: Set<String>) {
        prefs.edit()
            .putStringSet(favoritesPreferenceKey(playlistKey, section), favorites.toSet())
            .apply()
    }

    /**
     * Unlike favorites, the key depends only on the playlist, so every section's resume entries
     * for one playlist share a single JSON array.
     */
    private fun resumePreferenceKey(playlistKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(playlistKey.toByteArray(Charsets.UTF_8))
        return "resume-" + digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Builds the match key from section, trimmed lowercase group and trimmed lowercase title,
     * leaving the URL out; section "movies", group " Action " and title "Heat" give
     * "movies|action|heat", so the same film under a new URL still finds its position.
     */
    private fun resumeIdentity(channel: Channel): String {
        return "${channel.section}|${channel.group.trim().lowercase()}|${channel.title.trim().lowercase()}"
    }

    /**
     * Reads the stored JSON for this playlist and returns at most 20 entries in stored order,
     * newest first because saveResumeEntry puts the latest entry at the head; any parse error
     * yields an empty list instead of an exception.
     */
    fun resumeEntries(playlistKey: String): List<ResumeEntry> {
        return try {
            val raw = prefs.getString(resumePreferenceKey(playlistKey), null) ?: return emptyList()
            // A stored single JSON object, rather than an array, is wrapped into a one-element
            // array so both shapes parse the same way.
            val array = if (raw.trimStart().startsWith("[")) JSONArray(raw) else JSONArray().put(JSONObject(raw))
            (0 until array.length())
                .mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    // Entries without a URL are dropped; missing section defaults to "movies",
                    // negative positions and durations clamp to zero, and isAdult is false because
                    // saveResumeEntry refuses adult channels.
                    val url = item.optString("url").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    ResumeEntry(
                        channel = Channel(
                            title = item.optString("title"),
                            url = url,
                            group = item.optString("group", ""),
                            logo = item.optString("logo").takeIf { it.isNotBlank() },
                            section = item.optString("section", "movies"),
                            isAdult = false
                        ),
                        positionMs = item.optLong("position_ms").coerceAtLeast(0L),
                        durationMs = item.optLong("duration_ms").coerceAtLeast(0L)
                    )
                }
                .take(20)
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Returns the first entry whose title-based identity matches or whose URL is exactly equal, so
     * the newest matching entry wins; null when the playlist has no entries or none match.
     */
    fun resumeEntry(playlistKey: String, channel: Channel): ResumeEntry? {
        val identity = resumeIdentity(channel)
        return resumeEntries(playlistKey).firstOrNull { resumeIdentity(it.channel) == identity || it.channel.url == channel.url }
    }

    /**
     * Saves only non-adult movies or series watched for at least 5 seconds with a known positive
     * duration; anything else returns without touching stored entries.
     */
    fun saveResumeEntry(playlistKey: String, channel: Channel, positionMs: Long, durationMs: Long) {
        if (channel.section !in setOf("movies", "series") || channel.isAdult || positionMs < 5_000L || durationMs <= 0L) return
        // Within 15 seconds of the end the item counts as finished and its entry is removed;
        // duration 3,600,000 ms at position 3,590,000 ms leaves 10,000 ms, so it is cleared rather
        // than saved.
        if (durationMs - positionMs <= 15_000L) { clearResumeEntry(playlistKey, channel); return }
        val key = resumePreferenceKey(playlistKey)
        val identity = resumeIdentity(channel)
        // Drops the older entry with the same identity so one title keeps one position; entries
        // that only share the URL stay here, unlike in clearResumeEntry.
        val current = resumeEntries(playlistKey).filterNot { resumeIdentity(it.channel) == identity }
        // The new entry goes first in the array, which keeps the list ordered newest first for
        // resumeEntry and the UI.
        val array = JSONArray().put(
            JSONObject()
                .put("title", channel.title)
                .put("url", channel.url)
                .put("group", channel.group)
                .put("logo", channel.logo ?: "")
                .put("section", channel.section)
                .put("position_ms", positionMs)
                .put("duration_ms", durationMs)
        )
        // Appends at most 19 earlier entries, so the stored array never exceeds the 20 entries
        // resumeEntries returns.
        current.take(19).forEach { entry ->
            array.put(
                JSONObject()
                    .put("title", entry.channel.title)
                    .put("url", entry.channel.url)
                    .put("group", entry.channel.group)
                    .put("logo", entry.channel.logo ?: "")
                    .put("section", entry.channel.section)
                    .put("position_ms", entry.positionMs)
                    .put("duration_ms", entry.durationMs)
            )
        }
        prefs.edit().putString(key, array.toString()).apply()
    }

    /**
     * Removes every entry that matches by identity or by URL; when nothing remains the preference
     * key is removed instead of storing an empty array.
     */
    fun clearResumeEntry(playlistKey: String, channel: Channel) {
        val key = resumePreferenceKey(playlistKey)
        val identity = resumeIdentity(channel)
        val filtered = resumeEntries(playlistKey).filterNot { resumeIdentity(it.channel) == identity || it.channel.url == channel.url }
        if (filtered.isEmpty()) prefs.edit().remove(key).apply()
        else {
            val array = JSONArray()
            filtered.forEach { entry -> array.put(JSONObject().put("title", entry.channel.title).put("url", entry.channel.url).put("group", entry.channel.group).put("logo", entry.channel.logo ?: "").put("section", entry.channel.section).put("position_ms", entry.positionMs).put("duration_ms", entry.durationMs)) }
            prefs.edit().putString(key, array.toString()).apply()
        }
    }

    /**
     * Only the four listed names are accepted; a missing or unrecognized stored value falls back
     * to "Automático (lista)", and the membership test passes only for non-null values, so value!!
     * cannot throw.
     */
    fun streamFormat(): String {
        val value = prefs.getString("stream-format", "Automático (lista)")
        return if (value in setOf("Automático (lista)", "HLS", "MPEG-TS", "TS")) value!! else "Automático (lista)"
    }

    /**
     * Values outside the accepted four are ignored silently, leaving the previous choice in place.
     */
    fun setStreamFormat(value: String) {
        if (value in setOf("Automático (lista)", "HLS", "MPEG-TS", "TS")) prefs.edit().putString("stream-format", value).apply()
    }

    /**
     * Parses the raw JSON that refreshAppPersonalization stored last; it never touches the
     * network.
     */
    fun cachedAppPersonalization(): AppPersonalization {
        return parseAppPersonalization(prefs.getString("app-personalization-json", null))
    }

    /**
     * Without stored JSON, builds a result from the separate banner URL and title preferences
     * alone, giving no banners when that URL is blank.
     */
    private fun parseAppPersonalization(raw: String?): AppPersonalization {
        if (raw.isNullOrBlank()) {
            val banner = prefs.getString("home-banner-url", "").orEmpty()
            val title = prefs.getString("home-banner-title", "").orEmpty()
            return AppPersonalization(
                banners = if (banner.isBlank()) emptyList() else listOf(PromoBanner(title, banner)),
            )
        }
        return try {
            val json = JSONObject(raw)
            val backgrounds = json.optJSONObject("backgrounds") ?: JSONObject()
            val reseller = json.optJSONObject("reseller") ?: JSONObject()
            // The rotation interval defaults to 7 seconds and is clamped to 3..60, so 1 becomes 3
            // and 120 becomes 60.
            val interval = json.optInt("banner_interval_seconds", 7).coerceIn(3, 60)
            val banners = json.optJSONArray("banners") ?: JSONArray()
            // Array entries that are not objects or have a blank URL are skipped.
            val parsedBanners = (0 until banners.length()).mapNotNull { index ->
                val item = banners.optJSONObject(index) ?: return@mapNotNull null
                val url = item.optString("url").trim()
                if (url.isBlank()) null else PromoBanner(item.optString("title"), url)
            }.ifEmpty {
                val legacyUrl = json.optString("url").trim()
                if (json.optBoolean("active") && legacyUrl.isNotBlank()) listOf(PromoBanner(json.optString("title"), legacyUrl)) else emptyList()
            }
            // Each route keeps "from" and "to" with trailing slashes removed; routes where either
            // side does not start with "http" are dropped, and a missing array gives an empty
            // list.
            val dnsRewrites = json.optJSONArray("dns_rewrites")?.let { routes ->
                (0 until routes.length()).mapNotNull { index ->
                    val route = routes.optJSONObject(index) ?: return@mapNotNull null
                    val from = route.optString("from").trimEnd('/')
                    val to = route.optString("to").trimEnd('/')
                    if (!from.startsWith("http") || !to.startsWith("http")) null else from to to
                }
            }.orEmpty()
            AppPersonalization(
                mobileBackground = backgrounds.optString("mobile"),
                tvBackground = backgrounds.optString("tv"),
                banners = parsedBanners,
                bannerIntervalSeconds = interval,
                resellerLogoUrl = reseller.optString("logo_url"),
                resellerSupportPhone = reseller.optString("support_phone").filter(Char::isDigit),
                clientName = clientNameFromConfig(json),
                dnsRewrites = dnsRewrites
            )
        } catch (e: Exception) { AppPersonalization() }
    }

    /**
     * Fetches the configuration for the URL-encoded MAC with 4-second connect and read timeouts; a
     * non-2xx status or any exception returns the cached personalization, and the connection is
     * disconnected in every case.
     */
    fun refreshAppPersonalization(mac: String): AppPersonalization {
        val encodedMac = java.net.URLEncoder.encode(mac, Charsets.UTF_8.name())
        val connection = (java.net.URL(panelUrl("https://config.mediabox.example/api/app-config.php?mac=$encodedMac")).openConnection() as java.net.HttpURLConnection).apply { connectTimeout = 4000; readTimeout = 4000; requestMethod = "GET" }
        return try {
            if (connection.responseCode !in 200..299) return cachedAppPersonalization()
            // The body is parsed here so invalid JSON fails into the catch before anything is
            // applied or stored.
            val json = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }.let(::JSONObject)
            val personalization = parseAppPersonalization(json.toString())
            // DNS rewrites change stored channel URLs in the cached database before the new JSON
            // is saved, so they apply even if the later preference write is lost.
            applyDnsRewrites(personalization.dnsRewrites)
            // Stores the raw JSON plus the first banner's URL and title in the separate banner
            // keys that parseAppPersonalization falls back to when the JSON is missing.
            prefs.edit().putString("app-personalization-json", json.toString()).putString("home-banner-url", personalization.banners.firstOrNull()?.url ?: "").putString("home-banner-title", personalization.banners.firstOrNull()?.title ?: "").apply()
            personalization
        } catch (e: Exception) { cachedAppPersonalization() } finally { connection.disconnect() }
    }

    /**
     * Rewrites channel URL prefixes in the cached database; it does nothing without routes or
     * without a cached file and holds the cached semaphore throughout, so no reader opens the file
     * mid-update.
     */
    private fun applyDnsRewrites(routes: List<Pair<String, String>>) {
        if (routes.isEmpty() || !databaseFile.isFile) return
        cachedDatabaseSemaphore.acquire()
        try {
            // Flag 0 is OPEN_READWRITE; the file must already exist, which the isFile check above
            // ensures.
            val database = android.database.sqlite.SQLiteDatabase.openDatabase(databaseFile.absolutePath, null, 0)
            database.use {
                it.beginTransaction()
                try {
                    val rewrite = it.compileStatement("UPDATE channels SET url=? || substr(url,?) WHERE lower(substr(url,1,?))=lower(?) AND (length(url)=? OR substr(url,?,1) IN ('/','?','#'))")
                    // Routes run in list order inside one transaction, so a later route can match
                    // a URL that an earlier route already rewrote.
                    rewrite.use { routes.forEach { (from, to) ->
                        val fromLength = from.length.toLong()
                        // Bindings are cleared per route; parameters 2 and 6 are the 1-based
                        // position just after the prefix, parameters 3 and 5 its length.
                        rewrite.clearBindings()
                        rewrite.bindString(1, to)
                        rewrite.bindLong(2, fromLength + 1)
                        rewrite.bindLong(3, fromLength)
                        rewrite.bindString(4, from)
                        rewrite.bindLong(5, fromLength)
                        rewrite.bindLong(6, fromLength + 1)
                        rewrite.executeUpdateDelete()
                    } }
                    // Without this call, an exception from any route makes endTransaction roll
                    // back every rewrite in the batch.
                    it.setTransactionSuccessful()
                } finally { if (it.inTransaction()) it.endTransaction() }
            }
        } catch (e: Exception) {
            // Failures are swallowed so a refresh still returns the parsed personalization; the
            // rolled-back transaction leaves stored URLs as they were.
            Unit
        } finally {
            cachedDatabaseSemaphore.release()
        }
    }

    private companion object {
        /**
         * Six colon-separated hex pairs, case-insensitive, the same shape generateDeviceId
         * produces.
         */
        val MAC_PATTERN = Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$", RegexOption.IGNORE_CASE)
    }

    /**
     * Cache file that appendPlaylist fills chunk by chunk and finishPlaylistBatch imports and
     * deletes.
     */
    private val temporaryM3u = File(activity.cacheDir, "mediabox-download.m3u")
    /**
     * Staging database built by importM3u and renamed over the cached file on success.
     */
    private val temporaryDatabase = File(activity.filesDir, "mediabox-channels.db.tmp")
    /**
     * Holds the previous cached database during the swap; cachedList renames it back if the cached
     * file is missing.
     */
    private val backupDatabase = File(activity.filesDir, "mediabox-channels.db.bak")
    /**
     * A plain M3U file that cachedList imports once when no database exists, then deletes.
     */
    private val legacyPlaylist = File(activity.filesDir, "mediabox-last-good.m3u")
    /**
     * True only while a partial-publishing import is running; volatile so a flag change on the
     * importing thread is seen by readers on other threads.
     */
    @Volatile private var stagingDatabaseReadable = false
    /**
     * Fair single-permit semaphores, one per database file, so queued readers and writers are
     * served in arrival order.
     */
    private val stagingDatabaseSemaphore = java.util.concurrent.Semaphore(1, true)
    private val cachedDatabaseSemaphore = java.util.concurrent.Semaphore(1, true)

    /**
     * Default read target: the staging database while partial publishing is on and the file
     * exists, otherwise the cached database.
     */
    private fun readableDatabaseFile(): File =
        if (stagingDatabaseReadable && temporaryDatabase.isFile) temporaryDatabase else databaseFile

    /**
     * Runs a read-only query on the chosen file while holding that file's semaphore; the database
     * is closed after the lambda returns, so the lambda must finish using any cursor and return
     * plain values.
     */
    private fun <T> readDatabase(file: File = readableDatabaseFile(), query: (android.database.sqlite.SQLiteDatabase) -> T): T {
        val lock = when (file.absolutePath) {
            temporaryDatabase.absolutePath -> stagingDatabaseSemaphore
            databaseFile.absolutePath -> cachedDatabaseSemaphore
            else -> null
        }
        if (lock != null) {
            lock.acquire()
            // If the staging file vanished while waiting, for example because
            // replaceCachedDatabase renamed it, the permit is released and the query retries on
            // the cached file, which takes the other semaphore.
            if (!file.isFile && databaseFile.isFile) {
                lock.release()
                return readDatabase(databaseFile, query)
            }
        }
        try {
            var lastException: android.database.sqlite.SQLiteDatabaseLockedException? = null
            // Up to 25 attempts, retrying only on SQLiteDatabaseLockedException with 120 ms pauses
            // between them, about 2.9 seconds in total; other exceptions propagate at once and the
            // semaphore stays held during the pauses.
            repeat(25) { attempt ->
                var database: android.database.sqlite.SQLiteDatabase? = null
                try {
                    database = android.database.sqlite.SQLiteDatabase.openDatabase(file.absolutePath, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY)
                    database.rawQuery("PRAGMA busy_timeout=5000", null).use { it.moveToFirst() }
                    // Returns out of repeat on the first successful query; the finally block still
                    // closes this attempt's connection.
                    return query(database)
                } catch (exception: android.database.sqlite.SQLiteDatabaseLockedException) {
                    lastException = exception
                } finally { database?.close() }
                // No pause after the last attempt, so failure is reported immediately.
                if (attempt < 24) Thread.sleep(120)
            }
            // Throws the last lock exception; the fallback message is only for the case where none
            // was recorded.
            throw lastException ?: IllegalStateException("Não foi possível consultar a lista neste momento.")
        } finally {
            if (lock != null) lock.release()
        }
    }

    /**
     * Returns the stored identifier trimmed and uppercased when it matches MAC_PATTERN; otherwise
     * a new one is generated and saved, so a damaged value is replaced silently on the next read.
     */
    val id: String get() {
        val saved = prefs.getString("", null)
        if (saved != null && MAC_PATTERN.matches(saved.trim())) return saved.trim().uppercase()
        val generated = generateDeviceId()
        prefs.edit().putString("", generated).apply()
        return generated
    }

    /**
     * Clears every preference, so the next id access generates a new identifier, and deletes the
     * cached, staging, backup and legacy files together with the download cache.
     */
    fun reset() {
        stagingDatabaseReadable = false
        prefs.edit().clear().apply()
        databaseFile.delete(); temporaryM3u.delete(); temporaryDatabase.delete()
        backupDatabase.delete(); legacyPlaylist.delete()
    }

    /**
     * Both start and cancel discard the download cache, so a new batch never appends to bytes left
     * from an earlier one.
     */
    fun beginPlaylistBatch() { temporaryM3u.delete() }
    fun cancelPlaylistBatch() { temporaryM3u.delete() }
    /**
     * The staging database runs in WAL mode, so its -wal and -shm files are deleted with it and no
     * sidecar from an earlier import remains beside the new file.
     */
    private fun deleteTemporaryDatabaseFiles() {
        temporaryDatabase.delete(); File(temporaryDatabase.absolutePath + "-wal").delete(); File(temporaryDatabase.absolutePath + "-shm").delete()
    }

    /**
     * Appends one chunk to the download cache; a declared length larger than the remaining budget
     * is rejected before reading, and an unknown length of -1 passes that check but is still
     * limited by the running byte count.
     */
    fun appendPlaylist(input: InputStream, contentLength: Long) {
        val existing = if (temporaryM3u.exists()) temporaryM3u.length() else 0L
        if (contentLength > MAX_PLAYLIST_BYTES - existing) throw IllegalStateException("A lista excede o limite de 256 MB.")
        input.use { stream ->
            FileOutputStream(temporaryM3u, true).buffered().use { output ->
                val buffer = ByteArray(64 * 1024)
                var total = existing; var read: Int
                while (stream.read(buffer).also { read = it } >= 0) {
                    // The total includes bytes already in the file, so the limit covers the whole
                    // batch, not just this chunk.
                    total += read; if (total > MAX_PLAYLIST_BYTES) throw IllegalStateException("A lista excede o limite de 256 MB.")
                    output.write(buffer, 0, read)
                }
            }
        }
    }

    /**
     * Imports the assembled download cache and, only after a successful import, saves the selected
     * playlist, options and HTTP validators; the result carries the same selection and options.
     */
    suspend fun finishPlaylistBatch(
        name: String,
        playlistId: Int?,
        options: List<PlaylistOption>,
        etag: String? = null,
        lastModified: String? = null,
        onPartialList: suspend (LoadedList) -> Unit = {}
    ): LoadedList {
        return try {
            importM3u(temporaryM3u.inputStream(), name, false, onPartialList)
                .also { savePlaylistMetadata(playlistId, options, etag, lastModified) }
                .copy(selectedPlaylistId = playlistId, availablePlaylists = options)
        } catch (error: Exception) {
            // On failure the staging flag and staging files are cleared so reads return to the
            // cached database, which still holds the previous list; the download cache is deleted
            // whether or not the import succeeds.
            stagingDatabaseReadable = false
            deleteTemporaryDatabaseFiles(); throw error
        } finally { temporaryM3u.delete() }
    }

    /**
     * Same flow as finishPlaylistBatch but parses the input stream directly; a declared length
     * above the limit fails before any parsing.
     */
    suspend fun finishPlaylistStream(
        input: InputStream, name: String, playlistId: Int?, options: List<PlaylistOption>,
        contentLength: Long = -1, etag: String? = null, lastModified: String? = null,
        onPartialList: suspend (LoadedList) -> Unit = {}
    ): LoadedList {
        return try {
            if (contentLength > MAX_PLAYLIST_BYTES) throw IllegalStateException("A lista excede o limite de 256 MB.")
            importM3u(input, name, false, onPartialList)
                .also { savePlaylistMetadata(playlistId, options, etag, lastModified) }
                .copy(selectedPlaylistId = playlistId, availablePlaylists = options)
        } catch (error: Exception) { stagingDatabaseReadable = false; deleteTemporaryDatabaseFiles(); throw error } finally { temporaryM3u.delete() }
    }

    /**
     * Stores the selection and options in one edit; validators are saved per playlist id and
     * removed when blank, so addConditionalHeaders never sends an ETag or date from an older
     * download, and nothing changes for a null id.
     */
    private fun savePlaylistMetadata(playlistId: Int?, options: List<PlaylistOption>, etag: String?, lastModified: String?) {
        // Passing a null id to putString removes the "selected-playlist-id" key, which
        // SharedPreferences treats as equivalent to remove.
        prefs.edit()
            .putString("selected-playlist-id", playlistId?.toString())
            .putString("available-playlists", encodePlaylistOptions(options))
            .also { editor ->
                playlistId?.let { id ->
                    if (!etag.isNullOrBlank()) editor.putString("playlist-etag-$id", etag) else editor.remove("playlist-etag-$id")
                    if (!lastModified.isNullOrBlank()) editor.putString("playlist-modified-$id", lastModified) else editor.remove("playlist-modified-$id")
                }
            }
            .apply()
    }

    /**
     * Each option becomes an object with its id and name; cachedList reads those same two fields
     * back.
     */
    private fun encodePlaylistOptions(options: List<PlaylistOption>): String =
        JSONArray().apply {
            options.forEach { put(JSONObject().put("", it.id).put("name", it.name)) }
        }.toString()

    fun saveAvailablePlaylists(options: List<PlaylistOption>) {
        prefs.edit().putString("available-playlists", encodePlaylistOptions(options)).apply()
    }

    /**
     * True only when a cached database exists and it was imported for this same playlist id.
     */
    private fun hasCachedPlaylist(playlistId: Int): Boolean =
        databaseFile.isFile && selectedPlaylistId() == playlistId

    /**
     * Adds If-None-Match and If-Modified-Since only for a playlist that has a local copy, so a
     * not-modified answer always has a cached list to fall back on.
     */
    fun addConditionalHeaders(connection: java.net.HttpURLConnection, playlistId: Int?) {
        if (playlistId == null || !hasCachedPlaylist(playlistId)) return
        prefs.getString("playlist-etag-$playlistId", null)?.let { connection.setRequestProperty("If-None-Match", it) }
        prefs.getString("playlist-modified-$playlistId", null)?.let { connection.setRequestProperty("If-Modified-Since", it) }
    }

    /**
     * Used when the server reports the playlist unchanged: stores the new option list and returns
     * the cached list with it, or null when there is no cached copy for this playlist or it cannot
     * be loaded.
     */
    suspend fun useCachedPlaylistIfUnchanged(playlistId: Int?, options: List<PlaylistOption>): LoadedList? {
        if (playlistId == null || !hasCachedPlaylist(playlistId)) return null
        prefs.edit().putString("available-playlists", encodePlaylistOptions(options)).apply()
        return cachedList()?.copy(availablePlaylists = options)
    }

    /**
     * Opens the file as a stream; importM3u closes it through its reader.
     */
    private suspend fun importM3u(
        file: File, name: String, publishPartial: Boolean, onPartialList: suspend (LoadedList) -> Unit
    ): LoadedList = importM3u(file.inputStream(), name, publishPartial, onPartialList)

    /**
     * Parses M3U text into a fresh staging database, commits, checkpoints, swaps it over the
     * cached database, records the list name and migration version, and returns a summary of the
     * new cached file.
     */
    private suspend fun importM3u(
        input: InputStream, name: String, publishPartial: Boolean, onPartialList: suspend (LoadedList) -> Unit
    ): LoadedList {
        // Leftover staging files are removed first because CREATE TABLE below would fail on an
        // existing channels table.
        deleteTemporaryDatabaseFiles()
        // Readers switch to the staging file only in publishing mode; otherwise they keep reading
        // the cached database until the swap.
        stagingDatabaseReadable = publishPartial
        val database = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(temporaryDatabase.absolutePath, null)
        // Tracks whether this call holds the staging permit, so every exit path releases it
        // exactly once.
        var stagingPermit = false
        // Partial revisions are startedAt plus a counter, so each published partial list gets a
        // distinct, increasing revision.
        val startedAt = System.currentTimeMillis()
        var partialVersion = 0L
        var count = 0L
        try {
            // journal_mode returns a row, so it goes through rawQuery and moveToFirst to take
            // effect.
            database.rawQuery("PRAGMA journal_mode=WAL", null).use { it.moveToFirst() }
            database.execSQL("PRAGMA synchronous=NORMAL")
            database.execSQL("PRAGMA temp_store=MEMORY")
            // Same columns that ensureDatabaseSchema adds to older databases; the indexes are
            // built only after all rows are inserted.
            database.execSQL(
                "CREATE TABLE channels (id INTEGER PRIMARY KEY, title TEXT NOT NULL, url TEXT NOT NULL, group_name TEXT NOT NULL, logo TEXT, section TEXT NOT NULL, is_adult INTEGER NOT NULL, series_name TEXT NOT NULL DEFAULT '', season_number INTEGER NOT NULL DEFAULT 0, episode_number INTEGER NOT NULL DEFAULT 0)"
            )
            // While publishing, the staging semaphore is held during every open transaction, so
            // readers of the staging file wait for the next commit instead of seeing a
            // half-written batch.
            if (publishPartial) {
                stagingDatabaseSemaphore.acquire()
                stagingPermit = true
            }
            database.beginTransaction()
            val statement = database.compileStatement(
                "INSERT INTO channels(title,url,group_name,logo,section,is_adult,series_name,season_number,episode_number) VALUES(?,?,?,?,?,?,?,?,?)"
            )
            try {
                // Wrapped in PlaylistLimitInputStream and decoded as UTF-8, Kotlin's default for
                // reader(), with an 8 KiB line buffer.
                val reader = BufferedReader(PlaylistLimitInputStream(input).reader(), 8 * 1024)
                try {
                    val groupRegex = Regex("group-title=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                    val logoRegex = Regex("tvg-logo=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                    // Each group name is classified only once.
                    val groupClassifications = mutableMapOf<String, Pair<String, Boolean>>()
                    // A non-null title means an #EXTINF line is waiting for its URL; group, logo
                    // and the raw #EXTINF line belong to that pending entry.
                    var title: String? = null
                    var group = "Canais"
                    var logo: String? = null
                    var extinfLine: String? = null
                    var sawHeader = false
                    while (true) {
                        val line = reader.readLine() ?: break
                        // Any line longer than the limit aborts the whole import.
                        if (line.length > MAX_PLAYLIST_LINE_CHARS)
                            throw IllegalStateException("A lista contém uma linha inválida ou grande demais.")
                        // A byte order mark left after trimming is removed so the first line can
                        // still be recognized as the header.
                        val value = line.trim().removePrefix("\uFEFF")
                        // The first non-empty line must start with #EXTM3U, case-insensitive;
                        // otherwise the content is rejected before any row is stored.
                        if (!sawHeader && value.isNotEmpty()) {
                            if (!value.startsWith("#EXTM3U", ignoreCase = true))
                                throw IllegalStateException("O link não parece entregar uma lista M3U válida.")
                            sawHeader = true
                        }
                        when {
                            value.startsWith("#EXTINF", ignoreCase = true) -> {
                                // The title is the text after the last comma, defaulting to
                                // "Canal"; '#EXTINF:-1 tvg-logo="x" group-title="News",Channel
                                // One' gives title "Channel One", group "News" and logo "x".
                                title = value.substringAfterLast(',').trim().ifBlank { "Canal" }
                                // A missing or blank group-title falls back to "Canais".
                                group = groupRegex.find(value)?.groupValues?.get(1)?.ifBlank { "Canais" } ?: "Canais"
                                logo = logoRegex.find(value)?.groupValues?.get(1)
                                extinfLine = value
                            }
                            value.isBlank() -> Unit
                            // Other directives and comments are skipped without clearing the
                            // pending entry, so a URL after an extra option line still pairs with
                            // its #EXTINF.
                            value.startsWith("#") -> Unit
                            // Only http and https lines that follow an #EXTINF become rows; URL
                            // lines with no pending title and any other lines are ignored.
                            title != null && (value.startsWith("http://") || value.startsWith("https://")) -> {
                                if (count >= MAX_PLAYLIST_CHANNELS) throw IllegalStateException("A lista excede o limite de segurança de 500000 canais.")
                                val channelTitle = title
                                // Group classification is computed once per group name and reused
                                // for every channel in that group.
                                val baseClassification = groupClassifications.getOrPut(group) { classifyGroup(group) }
                                val baseSection = baseClassification.first
                                val groupAdult = baseClassification.second
                                // A route-based section, when classifyStreamRoute returns one,
                                // overrides the section derived from the group.
                                val section = classifyStreamRoute(value) ?: baseSection
                                // A channel is adult when its group is classified adult or its
                                // title alone is.
                                val isAdult = groupAdult || isAdultCategory("", channelTitle)
                                statement.bindString(1, channelTitle)
                                statement.bindString(2, value)
                                statement.bindString(3, group)
                                if (logo == null) statement.bindNull(4) else statement.bindString(4, logo)
                                statement.bindString(5, section)
                                statement.bindLong(6, if (isAdult) 1 else 0)
                                // Season and episode details are parsed only for series rows;
                                // other rows store an empty name and zeros.
                                val series = if (section == "series") parseSeriesInfo(channelTitle, group, extinfLine ?: "") else null
                                statement.bindString(7, series?.name.orEmpty())
                                statement.bindLong(8, (series?.season ?: 0).toLong())
                                statement.bindLong(9, (series?.episode ?: 0).toLong())
                                statement.executeInsert()
                                // Bindings are cleared so the next row starts with no values from
                                // this one.
                                statement.clearBindings()
                                count++
                                val publishNow = publishPartial && (count == 300L || count % 10_000L == 0L)
                                // Commit every 10,000 rows; partial lists are also published at 300 rows.
                                if (publishNow || count % 10_000L == 0L) {
                                    // Commits the batch and releases the staging permit before
                                    // listSummary, which reads the staging file through
                                    // readDatabase and would otherwise wait forever on the permit
                                    // this call holds; without publishing, commits happen only at
                                    // every 10,000 rows.
                                    database.setTransactionSuccessful(); database.endTransaction()
                                    if (stagingPermit) stagingDatabaseSemaphore.release()
                                    stagingPermit = false
                                    if (publishNow) {
                                        val partial = listSummary(name, temporaryDatabase).copy(revision = startedAt + partialVersion++)
                                        onPartialList(partial)
                                        // Suspends briefly before taking the permit again; because
                                        // the semaphore is fair, readers already queued for the
                                        // staging file are served before the writer continues.
                                        delay(80)
                                    }
                                    stagingDatabaseSemaphore.acquire()
                                    stagingPermit = true
                                    database.beginTransaction()
                                }
                                // Clears the pending entry so the next URL needs a new #EXTINF.
                                title = null; logo = null; extinfLine = null
                            }
                        }
                    }
                } finally { reader.close() }
            } finally { statement.close() }
            // An empty result throws inside the try, so the catch below rolls back, closes and
            // releases before the error reaches the caller.
            if (count == 0L) throw IllegalStateException("A lista foi recebida, mas não contém canais reconhecíveis.")
            database.execSQL("CREATE INDEX idx_channels_section_group_title ON channels(section,group_name COLLATE NOCASE,title COLLATE NOCASE)")
            database.execSQL("CREATE INDEX idx_channels_series ON channels(section,group_name COLLATE NOCASE,series_name COLLATE NOCASE,season_number,episode_number)")
            database.setTransactionSuccessful()
        } catch (error: Throwable) {
            if (database.inTransaction()) database.endTransaction()
            runCatching {
                database.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { cursor ->
                    while (cursor.moveToNext()) Unit
                }
            }
            database.close()
            if (stagingPermit) stagingDatabaseSemaphore.release()
            throw error
        }
        // Ends the final transaction, committing the last rows and both indexes marked successful
        // above.
        if (database.inTransaction()) database.endTransaction()
        runCatching {
            // TRUNCATE copies the WAL into the main file and empties it, so the single file
            // renamed by replaceCachedDatabase carries every row.
            database.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { cursor ->
                while (cursor.moveToNext()) Unit
            }
        }
        database.close()
        if (stagingPermit) {
            stagingDatabaseSemaphore.release()
            stagingPermit = false
        }
        replaceCachedDatabase()
        // The rows were classified with the current rules, so the category migration has nothing to redo.
        prefs.edit().putString("cached-name", name).remove("cached-list").putInt("category-migration", CATEGORY_MIGRATION_VERSION).apply()
        // The summary is read from the cached file that now holds the imported rows.
        return listSummary(name)
    }

    /**
     * Takes the cached and then the staging semaphore, so no reader has either file open while it
     * is renamed, and turns partial reads off so later reads go to the cached file.
     */
    private fun replaceCachedDatabase() {
        cachedDatabaseSemaphore.acquire()
        stagingDatabaseSemaphore.acquire()
        try {
            stagingDatabaseReadable = false
            backupDatabase.delete()
            // The current cached file becomes the backup first; if that rename fails, the import
            // stops and the old list stays in place.
            if (databaseFile.exists() && !databaseFile.renameTo(backupDatabase))
                throw IllegalStateException("Não foi possível preservar a última lista válida no aparelho.")
            // If the staging file cannot take its place, the backup is renamed back so the
            // previous list survives, and the error is raised.
            if (!temporaryDatabase.renameTo(databaseFile)) {
                if (backupDatabase.exists()) backupDatabase.renameTo(databaseFile)
                throw IllegalStateException("Não foi possível guardar a lista recebida no aparelho.")
            }
            backupDatabase.delete()
        } finally {
            stagingDatabaseSemaphore.release()
            cachedDatabaseSemaphore.release()
        }
    }

    /**
     * Only checks the file; the list may still fail to load in cachedList.
     */
    fun hasCachedList(): Boolean = databaseFile.isFile
    /**
     * Loads the cached list summary, first restoring the backup file if the cached one is missing,
     * or else importing the legacy M3U file once; any exception yields null.
     */
    suspend fun cachedList(): LoadedList? = try {
        if (!databaseFile.exists() && backupDatabase.exists()) backupDatabase.renameTo(databaseFile)
        if (!databaseFile.exists() && legacyPlaylist.exists()) {
            // The legacy import records the list name and migration version itself, and the file
            // is deleted only after that import succeeds.
            importM3u(legacyPlaylist, prefs.getString("cached-name", "Minha lista") ?: "Minha lista", false) {}
            legacyPlaylist.delete()
        }
        if (!databaseFile.isFile) null
        else {
            // Older databases get their missing columns and reclassified rows before the summary
            // is read.
            ensureDatabaseSchema()
            listSummary(prefs.getString("cached-name", "Minha lista") ?: "Minha lista").copy(
                selectedPlaylistId = selectedPlaylistId(),
                availablePlaylists = runCatching {
                    // A malformed option list yields an empty list instead of failing the whole
                    // load.
                    JSONArray(prefs.getString("available-playlists", "[]") ?: "[]").let { array ->
                        (0 until array.length()).map { index ->
                            array.getJSONObject(index).let { PlaylistOption(it.optInt(""), it.optString("name")) }
                        }
                    }
                }.getOrDefault(emptyList())
            )
        }
    } catch (e: Exception) { null }
    /**
     * A missing or non-numeric stored value gives null.
     */
    fun selectedPlaylistId(): Int? = prefs.getString("selected-playlist-id", null)?.toIntOrNull()

    /**
     * Returns a notice only when both heading and message are stored; a missing phone becomes an
     * empty string.
     */
    fun savedAccessNotice(): SavedAccessNotice? {
        val heading = prefs.getString("access-heading", null) ?: return null
        val message = prefs.getString("access-message", null) ?: return null
        val phone = prefs.getString("access-support-phone", "").orEmpty()
        return SavedAccessNotice(heading, message, phone)
    }

    fun saveAccessNotice(heading: String, message: String, phone: String) {
        prefs.edit()
            .putString("access-heading", heading)
            .putString("access-message", message)
            .putString("access-support-phone", phone)
            .apply()
    }

    fun clearAccessNotice() {
        prefs.edit()
            .remove("access-heading")
            .remove("access-message")
            .remove("access-support-phone")
            .apply()
    }

    /**
     * Upgrades the cached database in place while holding its semaphore, so no reader sees it
     * mid-migration; it returns early when all five columns exist and the stored migration version
     * is current.
     */
    private fun ensureDatabaseSchema() {
        cachedDatabaseSemaphore.acquire()
        try {
            android.database.sqlite.SQLiteDatabase.openDatabase(databaseFile.absolutePath, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE).use { database ->
                val columns = mutableSetOf<String>()
                // Column 1 of each table_info row is the column name.
                database.rawQuery("PRAGMA table_info(channels)", null).use { while (it.moveToNext()) columns += it.getString(1) }
                val hasSection = "section" in columns
                val hasAdult = "is_adult" in columns
                val hasSeries = "series_name" in columns
                val hasSeason = "season_number" in columns
                val hasEpisode = "episode_number" in columns
                // A current schema is still reclassified when the stored version is lower, e.g. a
                // stored 8 against version 9 rewrites every row even if no column is missing.
                val needsCategoryMigration = prefs.getInt("category-migration", 0) < CATEGORY_MIGRATION_VERSION
                if (hasSection && hasAdult && hasSeries && hasSeason && hasEpisode && !needsCategoryMigration) return
                database.beginTransaction()
                try {
                    // Added columns get defaults, so existing rows start as non-adult live entries
                    // without series details until the loop below reclassifies them.
                    if (!hasSection) database.execSQL("ALTER TABLE channels ADD COLUMN section TEXT NOT NULL DEFAULT 'live'")
                    if (!hasAdult) database.execSQL("ALTER TABLE channels ADD COLUMN is_adult INTEGER NOT NULL DEFAULT 0")
                    if (!hasSeries) database.execSQL("ALTER TABLE channels ADD COLUMN series_name TEXT NOT NULL DEFAULT ''")
                    if (!hasSeason) database.execSQL("ALTER TABLE channels ADD COLUMN season_number INTEGER NOT NULL DEFAULT 0")
                    if (!hasEpisode) database.execSQL("ALTER TABLE channels ADD COLUMN episode_number INTEGER NOT NULL DEFAULT 0")
                    // One prepared UPDATE per row keyed by id; every row gets section, adult flag
                    // and series fields from the same rules the import uses.
                    val update = database.compileStatement("UPDATE channels SET section=?,is_adult=?,series_name=?,season_number=?,episode_number=? WHERE id=?")
                    try {
                        val groupClassifications = mutableMapOf<String, Pair<String, Boolean>>()
                        database.rawQuery("SELECT id,title,group_name,url FROM channels", null).use { cursor ->
                            while (cursor.moveToNext()) {
                                val id = cursor.getLong(0)
                                val group = cursor.getString(2)
                                val title = cursor.getString(1)
                                val url = cursor.getString(3)
                                val classification = groupClassifications.getOrPut(group) { classifyGroup(group) }
                                val baseSection = classification.first
                                val groupAdult = classification.second
                                val section = classifyStreamRoute(url) ?: baseSection
                                val adult = groupAdult || isAdultCategory("", title)
                                // The raw #EXTINF line is not stored, so series details here come
                                // from title and group alone.
                                val series = if (section == "series") parseSeriesInfo(title, group) else null
                                // Every row is reclassified with the current rules.
                                update.bindString(1, section)
                                update.bindLong(2, if (adult) 1 else 0)
                                update.bindString(3, series?.name.orEmpty())
                                update.bindLong(4, (series?.season ?: 0).toLong())
                                update.bindLong(5, (series?.episode ?: 0).toLong())
                                update.bindLong(6, id)
                                update.executeUpdateDelete()
                                update.clearBindings()
                            }
                        }
                    } finally { update.close() }
                    // IF NOT EXISTS keeps this harmless on databases that already have the
                    // indexes.
                    database.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_section_group_title ON channels(section,group_name COLLATE NOCASE,title COLLATE NOCASE)")
                    database.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_series ON channels(section,group_name COLLATE NOCASE,series_name COLLATE NOCASE,season_number,episode_number)")
                    database.setTransactionSuccessful()
                    // The version is recorded after the transaction is marked successful, so a
                    // failed migration runs again on the next load.
                    prefs.edit().putInt("category-migration", CATEGORY_MIGRATION_VERSION).apply()
                } finally { database.endTransaction() }
            }
        } finally {
            cachedDatabaseSemaphore.release()
        }
    }

    /**
     * Counts all rows and lists each section's groups in order of their first channel id, which
     * follows playlist order; if a file starts with a "live" group A, then "movies" group B, then
     * "live" group C, the map is live to [A, C] and movies to [B].
     */
    private fun listSummary(name: String, file: File = databaseFile): LoadedList = readDatabase(file) { database ->
        val total = database.rawQuery("SELECT COUNT(*) FROM channels", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        val groups = linkedMapOf<String, MutableList<String>>()
        database.rawQuery("SELECT section,group_name,MIN(id) AS first_item FROM channels GROUP BY section,group_name ORDER BY first_item", null).use { cursor ->
            while (cursor.moveToNext()) {
                groups.getOrPut(cursor.getString(0)) { mutableListOf() }.add(cursor.getString(1))
            }
        }
        LoadedList(name, total, groups.mapValues { it.value.toList() })
    }

    /**
     * Builds a WHERE clause and its arguments; favorites-only with no favorites returns "0=1",
     * which matches nothing.
     */
    private fun channelFilter(
        section: String, group: String?, search: String, favoritesOnly: Boolean,
        favoriteUrls: Set<String>, includeAdult: Boolean
    ): Pair<String, Array<String>> {
        if (favoritesOnly && favoriteUrls.isEmpty()) return "0=1" to emptyArray()
        val clauses = mutableListOf("section=?")
        val arguments = mutableListOf(section)
        if (group != null) {
            clauses += "group_name=?"
            arguments += group
        }
        if (favoritesOnly) {
            // At most 900 URLs are bound, so with section, group and two search values a statement
            // uses at most 904 parameters, under SQLite's long-standing default limit of 999.
            val chunk = favoriteUrls.take(900)
            clauses += "url IN (${chunk.joinToString(",") { "?" }})"
            arguments += chunk
        }
        if (!includeAdult) clauses += "is_adult=0"
        // Search matches the trimmed text anywhere in title or group, case-insensitively; the same
        // pattern is bound twice.
        if (search.isNotBlank()) {
            clauses += "(title LIKE ? COLLATE NOCASE OR group_name LIKE ? COLLATE NOCASE)"
            val value = "%${search.trim()}%"
            arguments += value
            arguments += value
        }
        return clauses.joinToString(" AND ") to arguments.toTypedArray()
    }

    /**
     * Uses the default read target, so during a partial-publishing import it counts rows in the
     * staging file.
     */
    fun countChannels(section: String, group: String?, search: String = "", favoritesOnly: Boolean = false, favoriteUrls: Set<String> = emptySet(), includeAdult: Boolean = true): Int = readDatabase { database ->
        val selection = channelFilter(section, group, search, favoritesOnly, favoriteUrls, includeAdult)
        database.rawQuery("SELECT COUNT(*) FROM channels WHERE ${selection.first}", selection.second).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Searches every section, always excluding adult rows, and returns the full match count with
     * at most limit rows ordered by title.
     */
    fun searchChannels(query: String, limit: Int): Pair<Int, List<Channel>> = readDatabase { database ->
        val value = "%${query.trim()}%"
        val where = "is_adult=0 AND (title LIKE ? COLLATE NOCASE OR group_name LIKE ? COLLATE NOCASE)"
        val total = database.rawQuery("SELECT COUNT(*) FROM channels WHERE $where", arrayOf(value, value)).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        val channels = ArrayList<Channel>(limit)
        database.rawQuery("SELECT title,url,group_name,logo,section,is_adult FROM channels WHERE $where ORDER BY title COLLATE NOCASE LIMIT ?", arrayOf(value, value, limit.toString())).use { cursor ->
            while (cursor.moveToNext()) {
                channels += Channel(
                    title = cursor.getString(0), url = cursor.getString(1), group = cursor.getString(2),
                    logo = if (cursor.isNull(3)) null else cursor.getString(3), section = cursor.getString(4),
                    isAdult = cursor.getInt(5) == 1
                )
            }
        }
        total to channels
    }

    /**
     * Always reads the cached file, never the staging one, whatever the import state.
     */
    fun groupContainsAdult(section: String, group: String): Boolean = readDatabase(databaseFile) { database ->
        database.rawQuery("SELECT 1 FROM channels WHERE section=? AND group_name=? AND is_adult=1 LIMIT 1", arrayOf(section, group)).use { it.moveToFirst() }
    }

    /**
     * Group names in the section that contain at least one adult row, read from the cached file
     * only.
     */
    fun groupsWithAdult(section: String): Set<String> = readDatabase(databaseFile) { database ->
        buildSet {
            database.rawQuery("SELECT DISTINCT group_name FROM channels WHERE section=? AND is_adult=1", arrayOf(section)).use {
                while (it.moveToNext()) add(it.getString(0))
            }
        }
    }

    /**
     * Pages channels with LIMIT and OFFSET; alphabetical order breaks title ties by id so pages
     * stay stable, and otherwise rows keep playlist order.
     */
    fun queryChannels(
        section: String, group: String?, limit: Int, offset: Int, alphabetical: Boolean = true, search: String = "",
        favoritesOnly: Boolean = false, favoriteUrls: Set<String> = emptySet(), includeAdult: Boolean = true
    ): List<Channel> = readDatabase { database ->
        val selection = channelFilter(section, group, search, favoritesOnly, favoriteUrls, includeAdult)
        val order = if (alphabetical) "title COLLATE NOCASE,id" else "id"
        val sql = "SELECT title,url,group_name,logo,section,is_adult FROM channels WHERE ${selection.first} ORDER BY $order LIMIT ? OFFSET ?"
        val channels = ArrayList<Channel>(limit)
        database.rawQuery(sql, selection.second + arrayOf(limit.toString(), offset.toString())).use { cursor ->
            while (cursor.moveToNext()) {
                channels += Channel(
                    title = cursor.getString(0), url = cursor.getString(1), group = cursor.getString(2),
                    logo = if (cursor.isNull(3)) null else cursor.getString(3), section = cursor.getString(4),
                    isAdult = cursor.getInt(5) == 1
                )
            }
        }
        channels
    }

    /**
     * Matches only series rows with a parsed name; favorite keys that parseSeriesFavoriteKey
     * cannot read are dropped, at most 400 remain, each binding group and name, and none remaining
     * means nothing matches.
     */
    private fun seriesFilter(group: String?, search: String, favoritesOnly: Boolean, favoriteKeys: Set<String>): Pair<String, Array<String>> {
        if (favoritesOnly && favoriteKeys.isEmpty()) return "0=1" to emptyArray()
        val clauses = mutableListOf("section=?", "series_name<>''")
        val arguments = mutableListOf("series")
        if (group != null) {
            clauses += "group_name=?"
            arguments += group
        }
        if (favoritesOnly) {
            val favorites = favoriteKeys.mapNotNull { parseSeriesFavoriteKey(it) }.take(400)
            if (favorites.isEmpty()) return "0=1" to emptyArray()
            clauses += "(${favorites.joinToString(" OR ") { "(group_name=? AND series_name=? COLLATE NOCASE)" }})"
            favorites.forEach { (favoriteGroup, favoriteName) -> arguments += favoriteGroup; arguments += favoriteName }
        }
        if (search.isNotBlank()) {
            clauses += "(series_name LIKE ? COLLATE NOCASE OR group_name LIKE ? COLLATE NOCASE)"
            val value = "%${search.trim()}%"
            arguments += value
            arguments += value
        }
        return clauses.joinToString(" AND ") to arguments.toTypedArray()
    }

    /**
     * Counts distinct series, treating rows with the same name and group, ignoring case, as one
     * series.
     */
    fun countSeries(group: String?, search: String = "", favoritesOnly: Boolean = false, favoriteKeys: Set<String> = emptySet()): Int =
        readDatabase { database ->
            val (where, arguments) = seriesFilter(group, search, favoritesOnly, favoriteKeys)
            database.rawQuery("SELECT COUNT(*) FROM (SELECT 1 FROM channels WHERE $where GROUP BY series_name COLLATE NOCASE,group_name COLLATE NOCASE)", arguments).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        }

    /**
     * Returns one entry per series: the logo of its lowest-id row even when that logo is null, its
     * row count, the number of distinct positive seasons, and adultOnly only when every row is
     * adult; non-alphabetical order follows each series' first appearance.
     */
    fun querySeries(group: String?, limit: Int, offset: Int, alphabetical: Boolean = true, search: String = "", favoritesOnly: Boolean = false, favoriteKeys: Set<String> = emptySet()): List<SeriesEntry> =
        readDatabase { database ->
            val (where, filterArguments) = seriesFilter(group, search, favoritesOnly, favoriteKeys)
            val arguments = filterArguments + arrayOf(limit.toString(), offset.toString())
            val order = if (alphabetical) "series_name COLLATE NOCASE,group_name COLLATE NOCASE" else "MIN(id)"
            val sql = "SELECT series_name,group_name,(SELECT c2.logo FROM channels c2 WHERE c2.section=channels.section AND c2.group_name=channels.group_name AND c2.series_name=channels.series_name COLLATE NOCASE ORDER BY c2.id LIMIT 1),COUNT(*),COUNT(DISTINCT CASE WHEN season_number>0 THEN season_number END),MIN(is_adult),MIN(id) FROM channels WHERE $where GROUP BY series_name COLLATE NOCASE,group_name COLLATE NOCASE ORDER BY $order LIMIT ? OFFSET ?"
            ArrayList<SeriesEntry>(limit).apply {
                database.rawQuery(sql, arguments).use { cursor ->
                    while (cursor.moveToNext()) {
                        add(
                            SeriesEntry(
                                name = cursor.getString(0), group = cursor.getString(1),
                                logo = if (cursor.isNull(2)) null else cursor.getString(2),
                                episodeCount = cursor.getInt(3), seasonCount = cursor.getInt(4),
                                adultOnly = cursor.getInt(5) == 1
                            )
                        )
                    }
                }
            }
        }

    /**
     * Lists seasons with episode counts in ascending order, placing season 0, the rows without a
     * parsed season, last, so seasons 0, 1 and 2 come back as 1, 2, 0.
     */
    fun querySeriesSeasons(name: String, group: String): List<SeriesSeason> = readDatabase { database ->
        buildList {
            database.rawQuery(
                "SELECT season_number,COUNT(*) FROM channels WHERE section=? AND group_name=? AND series_name=? COLLATE NOCASE GROUP BY season_number ORDER BY CASE WHEN season_number=0 THEN 1 ELSE 0 END,season_number",
                arrayOf("series", group, name)
            ).use { cursor ->
                while (cursor.moveToNext()) add(SeriesSeason(cursor.getInt(0), cursor.getInt(1)))
            }
        }
    }

    /**
     * Counts one season's episodes, optionally filtered by title; season 0 counts the episodes
     * without a parsed season.
     */
    fun countSeriesEpisodes(name: String, group: String, season: Int, search: String = ""): Int = readDatabase { database ->
        val searchClause = if (search.isBlank()) "" else " AND title LIKE ? COLLATE NOCASE"
        val arguments = if (search.isBlank()) arrayOf("series", group, name, season.toString()) else arrayOf("series", group, name, season.toString(), "%${search.trim()}%")
        database.rawQuery("SELECT COUNT(*) FROM channels WHERE section=? AND group_name=? AND series_name=? COLLATE NOCASE AND season_number=?$searchClause", arguments).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Pages one season's episodes by episode number with unnumbered episodes last and id as the
     * tie-breaker; the argument array's order must match the placeholders, which is why the search
     * value sits before limit and offset.
     */
    fun querySeriesEpisodes(name: String, group: String, season: Int, limit: Int, offset: Int, search: String = ""): List<Channel> = readDatabase { database ->
        ArrayList<Channel>(limit).apply {
            val searchClause = if (search.isBlank()) "" else " AND title LIKE ? COLLATE NOCASE"
            val arguments = if (search.isBlank()) arrayOf("series", group, name, season.toString(), limit.toString(), offset.toString()) else arrayOf("series", group, name, season.toString(), "%${search.trim()}%", limit.toString(), offset.toString())
            database.rawQuery(
                "SELECT title,url,group_name,logo,section,is_adult FROM channels WHERE section=? AND group_name=? AND series_name=? COLLATE NOCASE AND season_number=?$searchClause ORDER BY CASE WHEN episode_number=0 THEN 1 ELSE 0 END,episode_number,id LIMIT ? OFFSET ?",
                arguments
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    add(
                        Channel(
                            title = cursor.getString(0), url = cursor.getString(1), group = cursor.getString(2),
                            logo = if (cursor.isNull(3)) null else cursor.getString(3), section = cursor.getString(4),
                            isAdult = cursor.getInt(5) == 1
                        )
                    )
                }
            }
        }
    }

    /**
     * Takes the first 12 hex digits of an uppercased random UUID and joins them in pairs with
     * colons; these digits all precede the UUID's version digit, so every one is random, and
     * "1B4E28BA-2FA1-..." becomes "1B:4E:28:BA:2F:A1".
     */
    private fun generateDeviceId(): String {
        val uuid = UUID.randomUUID().toString().uppercase()
        val raw = uuid.replace("-", "").take(12)
        return raw.chunked(2).joinToString(":")
    }
}
