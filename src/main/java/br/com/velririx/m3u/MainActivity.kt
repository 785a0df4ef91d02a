/*
 * Runs the app's Compose activity: it keeps the screen awake, builds a DeviceIdentity and renders
 * VelriRixApp, which creates the state holders and hands them to the screens. Start-up, lifecycle
 * resumes and the sync button lead to syncAndLoad or refreshPlaylistOptions, which posts the
 * device MAC to the panel; a DeviceAccessException replaces the list with an access notice.
 * Incrementing syncCounter requests a resync, and busy makes the automatic sync skip or wait while
 * another runs. HomeScreen and SeriesBrowser page rows from the identity's store through
 * retryDatabaseLock, while top-level helpers sort group names and URLs into sections and read
 * season and episode numbers from titles.
 */
package br.com.velririx.m3u

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabaseLockedException
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.compose.AsyncImage
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shared palette of the screens: Bg, Panel and Border layer the dark surfaces, TextMain and
 * TextMuted are the two text tones, and Orange marks accents, selection and buttons.
 */
internal val Bg = Color(0xFF111315)
internal val Panel = Color(0xFF1B1E22)
internal val Border = Color(0xFF30353B)
internal val Orange = Color(0xFFFF861A)
internal val TextMain = Color(0xFFF5F6F7)
internal val TextMuted = Color(0xFFA3ABB5)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag keeps the display from timing out for as long as this window is shown;
        // onDestroy clears it again.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // One DeviceIdentity per activity instance, created before setContent and passed to the
        // whole composition, which reads the MAC, cached list, favourites and resume entries from
        // it.
        val identity = DeviceIdentity(this)
        setContent {
            VelriRixApp(identity)
        }
    }

    override fun onDestroy() {
        // Clears the flag set in onCreate before the superclass tears the activity down.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroy()
    }
}

private const val FAVORITES_GROUP = "★ Favoritos"

/**
 * Builds a storage-friendly key for a series favourite: group and name are joined by a NUL
 * character, encoded as UTF-8 and turned into URL-safe Base64 with no line breaks and no '='
 * padding. For example group "A" and name "B" give the bytes 41 00 42, which encode to "QQBC";
 * parseSeriesFavoriteKey reverses it.
 */
internal fun seriesFavoriteKey(group: String, name: String): String {
    val bytes = "$group\u0000$name".toByteArray(Charsets.UTF_8)
    return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}

/**
 * Reverses seriesFavoriteKey. Invalid Base64 makes decode throw, which runCatching turns into
 * null, and a decoded value without a NUL also gives null. The split is at the first NUL, so
 * "QQBC" gives ("A", "B") and any later NUL stays in the name part.
 */
internal fun parseSeriesFavoriteKey(key: String): Pair<String, String>? {
    return runCatching {
        val bytes = Base64.decode(key, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val value = bytes.toString(Charsets.UTF_8)
        val separator = value.indexOf('\u0000')
        if (separator < 0) null else value.substring(0, separator) to value.substring(separator + 1)
    }.getOrNull()
}

/**
 * Strips a leading "canais" word in any case (the regex makes its final s optional) with an
 * optional separator such as |, :, - or a dash, then any bullets or separators left at the start,
 * trimming at each step. For example "  Canais | Esportes" becomes "Esportes" and "• Notícias"
 * becomes "Notícias"; other labels are only trimmed.
 */
internal fun displayGroupLabel(value: String): String {
    return value
        .trim()
        .replace(Regex("""(?i)^canais?\s*(?:[|:–—-]\s*)?"""), "")
        .trim()
        .trimStart('•', '·', '|', ':', '-', '–', '—')
        .trim()
}

// Keeps retrying the query every 250 ms while the database is locked.
internal suspend fun <T> retryDatabaseLock(query: suspend () -> T): T {
    // There is no attempt limit: the loop ends only when the query returns, throws anything other
    // than SQLiteDatabaseLockedException, or the coroutine is cancelled, in which case delay
    // throws CancellationException.
    while (true) {
        try {
            return query()
        } catch (e: SQLiteDatabaseLockedException) {
            delay(250L)
        }
    }
}

/**
 * Runs of combining marks (Unicode category Mn), which NFD decomposition splits off accented
 * letters.
 */
private val DIACRITICS_REGEX = Regex("\\p{Mn}+")
/**
 * The category regexes run on normalizedCategory output, so they are lowercase and accent-free,
 * and each word list sits between (^|[^a-z0-9]) and ([^a-z0-9]|$) so only whole words match. Here
 * "filmes xxx" and "canal 18+" match, while "adulterio" does not, because the letter after "adult"
 * is not a boundary.
 */
private val ADULT_CATEGORY_REGEX = Regex("(^|[^a-z0-9])(adult(os|a|s)?|xxx|porn(o|os)?|erotico(s)?|18\\+)([^a-z0-9]|$)")
/**
 * Movie words, genres included; a genre alone such as "Terror" or "Infantil" puts a group in
 * movies unless an earlier rule in classifyGroup fires.
 */
private val MOVIE_CATEGORY_REGEX = Regex(
    "(^|[^a-z0-9])(colecao|colecoes|filme|filmes|movie|movies|cinema|vod|lancamento(s)?|dublad[oa]s?|" +
        "legendad[oa]s?|acao|romance|comedia|drama|terror|suspense|ficcao|aventura|animacao|documentario(s)?|" +
        "familia|nacionais?|infantil|kids|classicos|guerra|faroeste|crime|thriller)([^a-z0-9]|$)"
)
/**
 * Singular "colecao" (from "Coleção" after folding); classifyGroup checks it first, so a
 * collection is movies even when a live or series word is also present.
 */
private val COLLECTION_CATEGORY_REGEX = Regex("(^|[^a-z0-9])colecao(es)?([^a-z0-9]|$)")
/**
 * Series words and streaming-service names; classifyGroup checks these last, so a group that also
 * has a live or movie word goes there instead.
 */
private val SERIES_CATEGORY_REGEX = Regex(
    "(^|[^a-z0-9])(serie(s)?|temporada(s)?|novela(s)?|reality|fazenda|bbb|anime(s)?|dorama(s)?|turca(s)?|" +
        "netflix|amazon|prime video|globoplay|disney|paramount|apple( tv)?\\s?\\+?|discovery\\s?\\+?|hbo max|max|crunchyroll)([^a-z0-9]|$)"
)
/**
 * Live-TV words; in classifyGroup they win over movie and series words, so "Canal Séries" is live.
 */
private val LIVE_CATEGORY_REGEX = Regex(
    "(^|[^a-z0-9])(canal|canais|ao vivo|televis(ao|ao aberta)?|esporte(s)?|noticia(s)?|radio|abert[oa]s?|fechad[oa]s?|iptv)([^a-z0-9]|$)"
)
/**
 * A whole path segment live, movie or series in any case, as in ".../movie/7/1.mp4"; a "movies"
 * segment does not match, because the word must be followed by a slash or the end.
 */
private val STREAM_ROUTE_REGEX = Regex("(?:^|/)(live|movie|series)(?:/|$)", RegexOption.IGNORE_CASE)

/**
 * NFD splits "ç" into "c" plus a combining cedilla and "ã" into "a" plus a tilde; the marks are
 * removed and the result lowercased with the root locale, so "Ação" becomes "acao" whatever the
 * device locale.
 */
private fun normalizedCategory(value: String): String {
    return Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(DIACRITICS_REGEX, "")
        .lowercase(Locale.ROOT)
}

internal fun isAdultCategory(group: String, title: String = ""): Boolean {
    // Group and title are joined with a space, so a match in either counts and the space acts as a
    // word boundary between them: group "Filmes" with title "XXX" is adult.
    val normalized = normalizedCategory("$group $title")
    return ADULT_CATEGORY_REGEX.containsMatchIn(normalized)
}

/**
 * Returns (section, adult). The section rules run in order (collection, live, movies, series),
 * with live as the default: "Coleção Ao Vivo" is movies, "Canal Séries" live, "Filmes Anime"
 * movies, "Anime" series, and an unknown word live. The adult flag is independent, so "Filmes XXX"
 * gives (movies, true).
 */
internal fun classifyGroup(group: String): Pair<String, Boolean> {
    val normalized = normalizedCategory(group)
    val adult = ADULT_CATEGORY_REGEX.containsMatchIn(normalized)
    val collection = COLLECTION_CATEGORY_REGEX.containsMatchIn(normalized)
    val section = when {
        collection -> SECTION_MOVIES
        LIVE_CATEGORY_REGEX.containsMatchIn(normalized) -> SECTION_LIVE
        MOVIE_CATEGORY_REGEX.containsMatchIn(normalized) -> SECTION_MOVIES
        SERIES_CATEGORY_REGEX.containsMatchIn(normalized) -> SECTION_SERIES
        else -> SECTION_LIVE
    }
    return section to adult
}

/**
 * Picks a section from the first live, movie or series path segment found in the URL, or returns
 * null when there is none. For example ".../movie/7/1.mp4" gives movies and ".../series/9.mkv"
 * series.
 */
internal fun classifyStreamRoute(url: String): String? {
    return when (STREAM_ROUTE_REGEX.find(url)?.groupValues?.get(1)?.lowercase(Locale.ROOT)) {
        "movie" -> SECTION_MOVIES
        "live" -> SECTION_LIVE
        "series" -> SECTION_SERIES
        else -> null
    }
}

/**
 * S-E markers such as "Show S01E05", "Show S1 E5" or "Show S01.E05 - Pilot": group 1 is the name,
 * group 2 the season (1–2 digits), group 3 the episode (1–3 digits) and optional group 4 whatever
 * follows a separator. Text after the episode must start with one of - – | : . _, so "Show S01E05
 * Final" fits no marker.
 */
private val SERIES_SXXEXX_REGEX = Regex("(?i)^(.*?)\\s*S\\s*(\\d{1,2})\\s*[-_. ]*E\\s*(\\d{1,3})(?:\\s*[-–|:._]+\\s*(.*))?$")
/**
 * Cross markers like "Show 1x05" or "Show 2×10", with the same groups and the same rule for
 * trailing text.
 */
private val SERIES_ONEX_REGEX = Regex("(?i)^(.*?)\\s*(\\d{1,2})\\s*[x×]\\s*(\\d{1,3})(?:\\s*[-–|:._]+\\s*(.*))?$")
/**
 * Spelled-out markers: a season word (temporada, season, temp, temp. or a bare t) with an optional
 * ordinal sign, then an episode word (episódio, episode, ep, ep. or e). "Show Temporada 2 Episódio
 * 3" and "Show T2 E3" both give season 2, episode 3.
 */
private val SERIES_WORD_SEASON_EPISODE_REGEX =
    Regex("(?i)^(.*?)\\s*(?:temporada|season|temp\\.?|t)\\s*(\\d{1,2})(?:ª|a|º|°)?\\s*(?:[-–|:._ ]*\\s*)(?:episódio|episode|ep\\.?|e)\\s*(\\d{1,3})(?:\\s*[-–|:._]+\\s*(.*))?$")
/**
 * M3U attributes such as tvg-series="Show", in single or double quotes; the first match in the
 * line wins.
 */
private val SERIES_NAME_ATTRIBUTE_REGEX = Regex("""(?i)(?:series-name|series_name|tvg-series)\s*=\s*["']([^"']+)["']""")
/**
 * season=2 or season-number="02"; quotes are optional and only the leading 1–2 digits are taken.
 */
private val SERIES_SEASON_ATTRIBUTE_REGEX = Regex("""(?i)(?:season|season-number|season_number)\s*=\s*["']?(\d{1,2})""")
/**
 * episode=7 or ep-num="007"; quotes are optional and only the leading 1–3 digits are taken.
 */
private val SERIES_EPISODE_ATTRIBUTE_REGEX = Regex("""(?i)(?:episode|episode-number|episode_number|ep-num)\s*=\s*["']?(\d{1,3})""")
/**
 * Separator characters at the end of a name, removed so "Show - S01E05" yields "Show" rather than
 * "Show -".
 */
private val SERIES_TRAILING_SEPARATOR_REGEX = Regex("[\\s._:|–-]+$")

/**
 * Tries the three marker shapes in order on the whole string and keeps the first that matches. The
 * name is group 1 trimmed and stripped of trailing separators: "Show - S01E05" gives ("Show", 1,
 * 5). A marker with nothing before it, such as "S01E05", has a blank name and gives null, as does
 * a string with no marker at all.
 */
private fun parseSeriesMarker(value: String): SeriesInfo? {
    val match = SERIES_SXXEXX_REGEX.matchEntire(value)
        ?: SERIES_ONEX_REGEX.matchEntire(value)
        ?: SERIES_WORD_SEASON_EPISODE_REGEX.matchEntire(value)
        ?: return null
    val name = match.groupValues[1].trim().replace(SERIES_TRAILING_SEPARATOR_REGEX, "").trim()
    return SeriesInfo(
        name = name,
        season = match.groupValues[2].toIntOrNull() ?: 0,
        episode = match.groupValues[3].toIntOrNull() ?: 0
    ).takeIf { it.name.isNotBlank() }
}

/**
 * Name, season and episode are resolved separately, each in the order extinf attribute, title
 * marker, group marker, default, so the three can come from different sources. Title "Show S02E07"
 * with tvg-series="My Show" and no season or episode attributes gives ("My Show", 2, 7); a title
 * without a marker in a plain group gives the trimmed title with season 0 and episode 0, or "Série
 * sem título" when the title is blank.
 */
internal fun parseSeriesInfo(title: String, group: String, extinf: String = ""): SeriesInfo {
    val markerInfo = parseSeriesMarker(title)
    val groupInfo = parseSeriesMarker(group)
    val seriesNameFromAttributes = SERIES_NAME_ATTRIBUTE_REGEX
        .find(extinf)
        ?.groupValues
        ?.get(1)
        ?.trim()
        ?.takeIf { it.isNotBlank() }
    val name = seriesNameFromAttributes
        ?: markerInfo?.name
        ?: groupInfo?.name
        ?: title.trim().ifBlank { "Série sem título" }
    val season = SERIES_SEASON_ATTRIBUTE_REGEX
        .find(extinf)
        ?.groupValues
        ?.get(1)
        ?.toIntOrNull()
        ?: markerInfo?.season
        ?: groupInfo?.season
        ?: 0
    val episode = SERIES_EPISODE_ATTRIBUTE_REGEX
        .find(extinf)
        ?.groupValues
        ?.get(1)
        ?.toIntOrNull()
        ?: markerInfo?.episode
        ?: groupInfo?.episode
        ?: 0
    return SeriesInfo(name, season, episode)
}

/**
 * Section keys produced by the classifiers and written by HomeScreen's section state, which reads
 * list.groups with the same strings.
 */
private const val SECTION_LIVE = "live"
private const val SECTION_SERIES = "series"
private const val SECTION_MOVIES = "movies"
private const val SECTION_ADULT = "adult"

/**
 * Display name for a section key; every value other than live, series and movies, the adult key
 * and unknown strings alike, reads "Adultos".
 */
internal fun sectionLabel(section: String): String = when (section) {
    SECTION_LIVE -> "TV ao Vivo"
    SECTION_SERIES -> "Séries"
    SECTION_MOVIES -> "Filmes"
    else -> "Adultos"
}

/**
 * Maps a panel error body to the access exception shown as a notice: only "device_blocked" and
 * "device_inactive" produce one, and any other or missing error gives null so the caller uses its
 * own message. support_phone keeps only its digits, so spaces, brackets, dashes and a leading +
 * are dropped, and a missing phone becomes an empty string.
 */
internal fun deviceAccessException(data: JSONObject): DeviceAccessException? {
    val phone = data.optString("support_phone", "").filter(Char::isDigit)
    return when (data.optString("error")) {
        "device_blocked" -> DeviceAccessException("Acesso bloqueado", phone, "Seu plano está bloqueado. Entre em contato com o suporte.")
        "device_inactive" -> DeviceAccessException("Acesso inativo", phone, "Seu plano está inativo. Entre em contato com o suporte.")
        else -> null
    }
}

/**
 * Looks for the client name in order: top-level client_name, top-level clientName, client.name,
 * device.client_name, trimming each. A blank top-level value falls through; once a client object
 * exists its trimmed name is returned even when empty, so device.client_name is read only when
 * there is no client object. Returns an empty string when nothing is found.
 */
internal fun clientNameFromConfig(data: JSONObject): String {
    val direct = data.optString("client_name").trim()
        .ifBlank { data.optString("clientName").trim() }
    if (direct.isNotBlank()) return direct
    val clientName = data.optJSONObject("client")?.optString("name")?.trim()
    if (clientName != null) return clientName
    return data.optJSONObject("device")?.optString("client_name")?.trim().orEmpty()
}

/**
 * 256 × 1024 × 1024 = 268,435,456 bytes, the cap PlaylistLimitInputStream enforces.
 */
internal const val MAX_PLAYLIST_BYTES = 256L * 1024L * 1024L
internal const val MAX_PLAYLIST_LINE_CHARS = 16 * 1024
internal const val MAX_PLAYLIST_CHANNELS = 500_000

// Counts the bytes actually read, since gzip and inline lists declare no length, and stops past the limit.
internal class PlaylistLimitInputStream(input: InputStream) : FilterInputStream(input) {
    /**
     * Bytes handed to the reader across all read and skip calls; it is never reset, so the cap
     * covers everything read through this instance.
     */
    private var total = 0L

    /**
     * Adds a positive result to the total and throws once the total goes above the cap; end of
     * stream (-1) and zero-length results add nothing. Reading exactly 268,435,456 bytes passes
     * and one more byte fails, after that byte has already been taken from the wrapped stream.
     */
    private fun count(read: Long): Long {
        if (read > 0) total += read
        if (total > MAX_PLAYLIST_BYTES) throw IllegalStateException("A lista excede o limite de 256 MB.")
        return read
    }

    /**
     * The single-byte read returns 0–255 or -1 at the end, so only non-negative results count as
     * one byte.
     */
    override fun read(): Int = super.read().also { if (it >= 0) count(1) }
    /**
     * The count of the bulk read passes through unchanged; -1 at the end adds nothing and is
     * handed back to the caller.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int = count(super.read(b, off, len).toLong()).toInt()
    /**
     * Skipped bytes count too, so skipping cannot pass over data uncounted.
     */
    override fun skip(n: Long): Long = count(super.skip(n))
}

// The panel's scheme, host and port come from the velririx.panel.url property when it is set.
internal fun panelUrl(url: String): String = System.getProperty("velririx.panel.url")?.takeIf { it.isNotBlank() }
    ?.let { url.replace(Regex("^https?://[^/]+"), it.trimEnd('/')) } ?: url

// Root composable: keeps the app state, loads the cached and linked playlist on start and applies the theme.
@Composable
internal fun VelriRixApp(identity: DeviceIdentity) {
    // Read once per identity: a notice saved by an earlier access denial seeds the heading,
    // message and support phone, so a blocked device shows its notice at launch before any network
    // reply.
    val cachedAccessNotice = remember(identity) { identity.savedAccessNotice() }
    // The screen reads and writes these values through their holders; the delegated vars here are
    // the same values, used by the effects and the manual-sync lambda below.
    val idState = remember { mutableStateOf(identity.id) }
    var id by idState
    val statusState = remember { mutableStateOf("Cadastre este dispositivo no painel para vinculá-lo à sua lista.") }
    var status by statusState
    val loadedState = remember { mutableStateOf<LoadedList?>(null) }
    var loaded by loadedState
    val selectedState = remember { mutableStateOf<Channel?>(null) }
    var selected by selectedState
    val resumeRevisionState = remember { mutableIntStateOf(0) }
    // True while a sync runs. The start-up loop skips or waits while it is set, and a resume does
    // not request a resync while it is set.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val actionErrorState = remember { mutableStateOf<String?>(null) }
    var actionError by actionErrorState
    val supportPhoneState = remember { mutableStateOf<String?>(cachedAccessNotice?.supportPhone ?: "") }
    var supportPhone by supportPhoneState
    val accessHeadingState = remember { mutableStateOf(cachedAccessNotice?.heading) }
    var accessHeading by accessHeadingState
    val accessMessageState = remember { mutableStateOf(cachedAccessNotice?.message) }
    var accessMessage by accessMessageState
    // Last error the automatic sync reported or held back, so the same message on a later attempt
    // does not set actionError again.
    var lastAutoError by remember { mutableStateOf<String?>(null) }
    // Set once the cached list has been read, whether or not one was found.
    val hasCheckedPlayableCacheState = remember { mutableStateOf(false) }
    var hasCheckedPlayableCache by hasCheckedPlayableCacheState
    // A counter whose only job is to change: each new value restarts the effects keyed on it. The
    // screen gets the holder too.
    val syncCounterState = remember { mutableIntStateOf(0) }
    var syncCounter by syncCounterState
    var syncOnResume by remember { mutableStateOf(false) }
    // False until start-up knows what to show: set when a cached list is found or when a sync
    // attempt ends, in success or failure.
    val initialSyncResolvedState = remember { mutableStateOf(false) }
    var initialSyncResolved by initialSyncResolvedState
    // Whether the panel last accepted this device; cleared on an access denial.
    val panelRecognizedState = remember { mutableStateOf(false) }
    var panelRecognized by panelRecognizedState
    // Whether the panel reported at least one playlist; set by the start-up options check and
    // cleared by an access denial during a manual sync.
    val panelHasPlaylistState = remember { mutableStateOf(false) }
    var panelHasPlaylist by panelHasPlaylistState
    // Starts from the cached personalization so branding shows at once; the effects below replace
    // it with fresh values.
    val appPersonalizationState = remember { mutableStateOf(identity.cachedAppPersonalization()) }
    var appPersonalization by appPersonalizationState
    // Keyed on identity so a new identity rereads its stored stream format.
    val streamFormatState = remember(identity) { mutableStateOf(identity.streamFormat()) }
    val scope = rememberCoroutineScope()
    val snackHost = remember { SnackbarHostState() }

    // Refreshes branding on the IO dispatcher at first composition, on every requested resync and
    // on an ID change. Only a non-blank reseller phone replaces supportPhone, so a blank one keeps
    // the phone from the access notice.
    LaunchedEffect(syncCounter, id) {
        val fresh = withContext(Dispatchers.IO) { identity.refreshAppPersonalization(id) }
        appPersonalization = fresh
        fresh.resellerSupportPhone.takeIf { it.isNotBlank() }?.let { supportPhone = it }
    }

    // Keyed on whether a list is loaded, not on the list itself, so this reruns when a list
    // appears or disappears rather than on every reload; when one appears, branding is reread from
    // the identity's cache.
    LaunchedEffect(id, loaded != null) {
        if (loaded != null) {
            appPersonalization = withContext(Dispatchers.IO) { identity.cachedAppPersonalization() }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is attached per lifecycle owner and removed on dispose, so a new owner does not
    // leave an old observer registered.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Every resume outside a sync triggers a resync through syncCounter, which reruns
                // both effects keyed on it; a running sync is left to finish. A set syncOnResume
                // skips exactly one resume.
                if (!syncOnResume && !busy) syncCounter += 1
                syncOnResume = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Start-up and resync flow. With a cached list it only checks the playlist options; without
    // one it runs full syncs, retrying every 5 s while the panel has no list for the device. A run
    // that starts while busy is set does nothing, and a new id or syncCounter value cancels the
    // running one.
    LaunchedEffect(id, syncCounter) {
        if (busy) return@LaunchedEffect
        val remembered = withContext(Dispatchers.IO) { identity.cachedList() }
        // A cached list never replaces one already in memory, so a list loaded by an earlier sync
        // stays on screen.
        if (loaded == null && remembered != null) loaded = remembered
        hasCheckedPlayableCache = true
        initialSyncResolved = remembered != null
        // Cached path: a light options check replaces the full download, and the effect returns
        // after it whatever the outcome.
        if (remembered != null) {
            try {
                // Success shows the device is accepted, so any saved notice is cleared and the
                // options are merged into the list shown.
                val options = refreshPlaylistOptions(id, identity)
                panelRecognized = true
                panelHasPlaylist = options.isNotEmpty()
                loaded = loaded?.copy(availablePlaylists = options)
                accessHeading = null
                accessMessage = null
                supportPhone = ""
                identity.clearAccessNotice()
            } catch (denied: DeviceAccessException) {
                panelRecognized = false
                val fresh = withContext(Dispatchers.IO) { identity.refreshAppPersonalization(id) }
                appPersonalization = fresh
                val noticePhone = fresh.resellerSupportPhone.ifBlank { denied.supportPhone }
                identity.saveAccessNotice(denied.heading, denied.message.orEmpty(), noticePhone)
                supportPhone = noticePhone
                accessHeading = denied.heading
                accessMessage = denied.message
                loaded = null
                selected = null
                panelRecognized = false
            } catch (_: Exception) {
                Unit
            }
            return@LaunchedEffect
        }
        // Full-sync loop, reached only when there is no cached list.
        while (true) {
            // Starts true so that, when another sync holds busy, the loop just waits 5 s and looks
            // again.
            var retryable = true
            if (!busy) {
                busy = true
                try {
                    loaded = syncAndLoad(id, identity)
                    panelRecognized = true
                    accessHeading = null
                    accessMessage = null
                    supportPhone = ""
                    identity.clearAccessNotice()
                    initialSyncResolved = true
                    status = "Lista sincronizada com sucesso."
                    // Launched apart because showSnackbar suspends until the snackbar goes away;
                    // awaiting it here would keep busy set until then.
                    scope.launch { snackHost.showSnackbar(status) }
                    lastAutoError = null
                    busy = false
                    break
                } catch (e: CancellationException) {
                    // Clears busy before rethrowing: a run cancelled by a key change would
                    // otherwise leave busy set, and the next run would return at once.
                    busy = false
                    throw e
                } catch (e: Exception) {
                    initialSyncResolved = true
                    val message: String = e.message ?: "Aguardando lista vinculada no painel…"
                    val isDeviceAccessIssue = e is DeviceAccessException
                    if (isDeviceAccessIssue) {
                        loaded = null
                    }
                    // If a list is still loaded, the status says it was kept; otherwise it shows
                    // the error text.
                    status = if (loaded != null) {
                        "Não foi possível atualizar. Mantivemos a lista carregada."
                    } else {
                        message
                    }
                    // Waiting states are recognised by fragments of the panel's messages, compared
                    // ignoring case, or by an access denial. "Dispositivo não cadastrado ou
                    // inativo…" counts as waiting and is retried quietly every 5 s, while an HTTP
                    // error message is shown once and ends the loop.
                    val isWaitingForPanel = message.contains("ainda sem lista vinculada", ignoreCase = true) || message.contains("não cadastrado ou inativo", ignoreCase = true) || isDeviceAccessIssue

                    // Each distinct message is surfaced once; waiting states never set
                    // actionError.
                    if (!isWaitingForPanel && message != lastAutoError) {
                        actionError = message
                        lastAutoError = message
                    }
                    // An access denial shows the notice instead of an error: branding is refreshed
                    // for the reseller phone, the notice is saved for the next launch, and
                    // lastAutoError records the message so the same denial is not reported again.
                    if (e is DeviceAccessException) {
                        val fresh = withContext(Dispatchers.IO) { identity.refreshAppPersonalization(id) }
                        appPersonalization = fresh
                        val noticePhone = fresh.resellerSupportPhone.ifBlank { e.supportPhone }
                        identity.saveAccessNotice(e.heading, e.message.orEmpty(), noticePhone)
                        supportPhone = noticePhone
                        accessHeading = e.heading
                        accessMessage = e.message
                        selected = null
                        actionError = null
                        lastAutoError = message
                    }
                    busy = false
                    // Waiting always clears the list, so retryable ends up true exactly for
                    // waiting errors, and a blocked device keeps being checked every 5 s.
                    if (isWaitingForPanel) loaded = null
                    retryable = isWaitingForPanel && loaded == null
                }
            }
            if (!retryable) break
            delay(5000)
        }
    }

    // Dark scheme with the accent as primary colour and the palette's background and panel as
    // surfaces.
    val colors = darkColorScheme(primary = Orange, background = Bg, surface = Panel)
    MaterialTheme(colorScheme = colors) {
        // VelriRixScreen gets the holders themselves so it can read and write them; the last
        // lambda is the manual sync.
        VelriRixScreen(actionErrorState, { actionError = null }, accessHeadingState, identity, accessMessageState, supportPhoneState, appPersonalizationState, scope, snackHost, busyState, syncCounterState, loadedState, panelRecognizedState, panelHasPlaylistState, idState, statusState, selectedState, initialSyncResolvedState, streamFormatState, resumeRevisionState, hasCheckedPlayableCacheState, {
            // Manual sync: a single attempt with no retry loop. Unlike the automatic path, every
            // non-access error goes to actionError, even a repeated one, and busy is cleared in
            // finally so cancellation cannot leave it set.
            scope.launch {
                busy = true
                try {
                    loaded = syncAndLoad(id, identity)
                    panelRecognized = true
                    accessHeading = null
                    accessMessage = null
                    supportPhone = ""
                    identity.clearAccessNotice()
                    initialSyncResolved = true
                    status = "Lista sincronizada com sucesso."
                    snackHost.showSnackbar(status)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    initialSyncResolved = true
                    status = e.message ?: "Aguardando lista vinculada no painel…"
                    // A denial here also clears panelHasPlaylist and announces the notice in a
                    // snackbar, using the heading when the message is null.
                    if (e is DeviceAccessException) {
                        panelRecognized = false
                        val fresh = withContext(Dispatchers.IO) { identity.refreshAppPersonalization(id) }
                        appPersonalization = fresh
                        loaded = null
                        selected = null
                        val noticePhone = fresh.resellerSupportPhone.ifBlank { e.supportPhone }
                        identity.saveAccessNotice(e.heading, e.message.orEmpty(), noticePhone)
                        supportPhone = noticePhone
                        accessHeading = e.heading
                        accessMessage = e.message
                        panelHasPlaylist = false
                        snackHost.showSnackbar(e.message ?: e.heading)
                    } else {
                        actionError = e.message
                    }
                } finally {
                    busy = false
                }
            }
        })
    }
}

@Composable
internal fun DismissButton(errorState: MutableState<String?>) {
    // The click lambda is remembered without keys, so it keeps clearing the holder from the first
    // composition; the same holder must be passed every time.
    TextButton(onClick = remember { { errorState.value = null } }) { Text("Fechar") }
}

@Composable
internal fun ConnectionInfoContent(
    identity: DeviceIdentity,
    message: String?,
    macNotice: String?,
    supportWhatsapp: String,
) {
    // Error text with a fallback, the device MAC as a copy field when a MAC notice is wanted, and
    // the support row when the number is usable.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(message ?: "Erro desconhecido")
        // Only whether macNotice is null matters; its text is not shown, the fixed prompt and
        // identity.id are.
        if (macNotice != null) {
            Text(
                "Informe este MAC ao suporte:",
                color = TextMuted,
                fontSize = 12.sp,
            )
            CopyField(identity.id)
        }
        // Only offer the support contact when the number has enough digits to be usable
        val digits = supportWhatsapp.filter { it.isDigit() }
        if (digits.length >= 8) {
            // The original string, not its digits, is passed on, and the row shows it after a '+'.
            WhatsappSupportRow(supportWhatsapp)
        }
    }
}

// ─── Paleta de cores ──────────────────────────────────────────────────────────

// ─── Cabeçalho da marca: logo da revenda ou texto VELRIRIX ────────────────────
@Composable
private fun BrandHeader(
    compact: Boolean = false,
    resellerLogoUrl: String = ""
) {
    // Reseller logo when a URL is set, otherwise the two-line text mark; compact cuts the bottom
    // padding from 22 to 8 dp and the logo box from 180×72 to 128×54 dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = if (compact) 8.dp else 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Fit keeps the whole logo visible inside the fixed box whatever its aspect ratio.
        if (resellerLogoUrl.isNotBlank()) {
            AsyncImage(
                model = resellerLogoUrl,
                contentDescription = "Logo da revenda",
                modifier = Modifier
                    .width(if (compact) 128.dp else 180.dp)
                    .height(if (compact) 54.dp else 72.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Text("VELRIRIX", color = Orange, fontSize = 25.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
            Text("A LISTA", color = TextMuted, fontSize = 11.sp, letterSpacing = 3.sp)
        }
    }
}

@Composable
internal fun LoadingScreen(resellerLogoUrl: String) {
    var dotCount by remember { mutableIntStateOf(1) }
    // Cycles the trailing dots of the loading text through 1, 2 and 3.
    LaunchedEffect(Unit) {
        // The first wait keeps "Carregando." up for 450 ms before the first change; the loop runs
        // until the screen leaves composition, which cancels the effect.
        delay(450)
        while (true) {
            // (3 % 3) + 1 = 1, so after three dots the text returns to one.
            dotCount = (dotCount % 3) + 1
            delay(450)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Same fallback as BrandHeader: the reseller logo when set, else the bundled logo
            // drawable.
            if (resellerLogoUrl.isNotBlank()) {
                AsyncImage(
                    model = resellerLogoUrl,
                    contentDescription = "Logo do aplicativo",
                    modifier = Modifier
                        .size(width = 220.dp, height = 150.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.velririx_logo),
                    contentDescription = "Logo VelriRix",
                    modifier = Modifier
                        .size(width = 220.dp, height = 150.dp),
                    contentScale = ContentScale.Fit
                )
            }
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = Orange,
                strokeWidth = 3.dp
            )
            Text(
                text = "Carregando" + ".".repeat(dotCount),
                color = TextMain,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
internal fun PairingScreen(
    identity: DeviceIdentity,
    busy: Boolean,
    accessHeading: String?,
    accessMessage: String?,
    supportPhone: String?,
    resellerLogoUrl: String = "",
    onRefreshIdentity: () -> Unit,
    onSync: () -> Unit
) {
    // BoxWithConstraints exposes the available size so the content below can choose its wide and
    // compact layouts.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        pairingScreenContent(resellerLogoUrl, accessMessage, accessHeading, supportPhone, identity.id, busy, onSync, onRefreshIdentity)
    }
}

// Pairing screen layout: a scrollable column holding the brand header and a card.
@Composable
private fun BoxWithConstraintsScope.pairingScreenContent(
    resellerLogoUrl: String,
    accessMessage: String?,
    accessHeading: String?,
    supportPhone: String?,
    macAddress: String,
    busy: Boolean,
    onSync: () -> Unit,
    onRefreshIdentity: () -> Unit
) {
    // Wide from 700 dp of width; compact needs wide plus less than 500 dp of height. An 800×480 dp
    // window is wide and compact, a 600×400 one neither, since compact only applies to wide
    // layouts.
    val wide = maxWidth >= 700.dp
    val compact = wide && maxHeight < 500.dp
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (wide) 52.dp else 24.dp, vertical = if (compact) 10.dp else 28.dp),
        horizontalAlignment = if (wide) Alignment.CenterHorizontally else Alignment.Start
    ) {
        BrandHeader(compact, resellerLogoUrl)
        // The card spans 78% of the width on wide layouts and the full width otherwise.
        Card(
            Modifier.fillMaxWidth(if (wide) 0.78f else 1f),
            RoundedCornerShape(18.dp),
            CardDefaults.cardColors(containerColor = Panel),
            border = BorderStroke(1.dp, Border)
        ) { PairingCardContent(compact, wide, accessMessage, accessHeading, supportPhone, macAddress, busy, onSync, onRefreshIdentity) }
    }
}

@Composable
private fun CopyField(value: String) {
    val context = LocalContext.current
    // Remembered per context and value, so a new MAC gets a lambda that copies the new value.
    val copy = remember(context, value) {
        {
            val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip holds the untrimmed value under the label "MAC VelriRix"; only the display
            // text is trimmed.
            manager.setPrimaryClip(ClipData.newPlainText("MAC VelriRix", value))
        }
    }

    // The whole surface is the click target, not just the COPIAR hint.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = copy),
        shape = RoundedCornerShape(9.dp),
        color = Color(0xFF101214),
        border = BorderStroke(1.dp, Border)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 64.dp)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // A blank or whitespace-only value shows the unavailable text, and the same test hides
            // the COPIAR hint below; the 68 dp end padding keeps the one-line value clear of that
            // hint.
            val displayValue = value.trim()
            Text(
                text = if (displayValue.isBlank()) "MAC VelriRix indisponível" else displayValue,
                maxLines = 1,
                color = TextMain,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                letterSpacing = 1.sp,
                modifier = Modifier.align(Alignment.CenterStart).padding(end = 68.dp)
            )
            if (value.isNotBlank()) {
                Text(
                    text = "COPIAR",
                    modifier = Modifier.align(Alignment.CenterEnd),
                    color = Orange,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
internal fun SupportContact(phone: String) {
    // Only the digits count; short numbers are not shown at all
    val number = phone.filter { it.isDigit() }
    if (number.length < 8) return

    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFF202A25),
        border = BorderStroke(1.dp, Color(0xFF28543B))
    ) {
        val context = LocalContext.current
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(number, modifier = Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // ACTION_DIAL opens the dialer with the digits filled in and leaves placing the call
            // to the user, so no call permission is needed.
            Button(
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF22C55E), contentColor = Color.Black),
                border = BorderStroke(1.dp, Color(0xFF4ADE80))
            ) { Text("Ligar") }
        }
    }
}

@Composable
private fun WhatsappSupportRow(phone: String) {
    // Shows the phone string exactly as given after a '+', next to the support icon and label.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 10.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        Image(
            painterResource(R.drawable.ic_whatsapp_support),
            "WhatsApp",
            Modifier.size(32.dp)
        )
        Column(
            Modifier.padding(start = 10.dp),
            Arrangement.Top,
            Alignment.Start
        ) {
            Text(
                "SUPORTE WHATSAPP",
                color = TextMuted,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp
            )
            Text(
                "+$phone",
                color = TextMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
internal fun ContentArtwork(channel: Channel, compact: Boolean = false) {
    // Only http(s) logos are loaded; anything else falls back to a play glyph.
    val url = channel.logo?.trim()?.takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) }
    // 44×66 and 58×87 dp are both 2:3 poster frames; Crop fills the frame and trims whichever side
    // overflows.
    Box(
        Modifier.size(if (compact) 44.dp else 58.dp, if (compact) 66.dp else 87.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF252A30)),
        Alignment.Center
    ) {
        if (url != null)
            AsyncImage(url, "Capa de ${channel.title}", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else
            Text("▶", color = Orange, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Three-level browser for the series section: series list, a series' seasons, a season's episodes.
 * The level comes from selectedSeries (null is the list) and selectedSeason (Int.MIN_VALUE is no
 * season). Each level is filled from the identity's store through retryDatabaseLock, a first page
 * on entry and more as the user nears the end, and all levels share one LazyColumn and scroll
 * state, so each level change scrolls back to the top.
 */
@Composable
private fun SeriesBrowser(
    identity: DeviceIdentity,
    group: String?,
    favoritesOnly: Boolean,
    favoriteKeys: Set<String>,
    searchQuery: String,
    compact: Boolean,
    adultUnlocked: Boolean,
    requestedSeries: SeriesEntry?,
    openSeriesRequest: Int,
    modifier: Modifier = Modifier,
    onUnlock: () -> Unit,
    onToggleFavorite: (SeriesEntry) -> Unit,
    onSelectEpisode: (Channel) -> Unit
) {
    // Keyed on group, so choosing another group drops back to the series list.
    val selectedSeriesState = remember(group) { mutableStateOf<SeriesEntry?>(null) }
    var selectedSeries by selectedSeriesState
    // Int.MIN_VALUE means no season is selected
    val selectedSeasonState = remember(group) { mutableIntStateOf(Int.MIN_VALUE) }
    var selectedSeason by selectedSeasonState
    val episodesMode = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Recreated empty when any filter changes; the effect below refills it.
    val series = remember(group, favoritesOnly, favoriteKeys, searchQuery) { mutableStateListOf<SeriesEntry>() }
    // Seasons reset per series and episodes per season, so the effects below always start from
    // empty lists.
    val seasons = remember(selectedSeries, group) { mutableStateListOf<SeriesSeason>() }
    val episodes = remember(selectedSeries, selectedSeason, group) { mutableStateListOf<Channel>() }
    // One total serves the current level: the series count on the list, the episode count inside a
    // season. The paging effect compares it with the loaded size.
    var total by remember(selectedSeries, selectedSeason, group) { mutableIntStateOf(0) }
    var loadingMore by remember(selectedSeries, selectedSeason, group) { mutableStateOf(false) }

    // Opens a series requested from outside, such as the home screen's recent series. Keyed on the
    // counter alone, so asking for the same series twice still reopens it; 0, the caller's
    // starting value, means no request yet.
    LaunchedEffect(openSeriesRequest) {
        requestedSeries?.let { entry ->
            if (openSeriesRequest > 0) {
                selectedSeries = entry
                selectedSeason = Int.MIN_VALUE
            }
        }
    }

    // Back climbs one level: episodes to seasons, seasons to the series list; on the series list
    // the handler is off.
    BackHandler(enabled = selectedSeries != null || selectedSeason != Int.MIN_VALUE) {
        if (selectedSeason != Int.MIN_VALUE) selectedSeason = Int.MIN_VALUE else selectedSeries = null
    }

    // Keyed on whether a series is open, not on which, so returning to the list reloads it with
    // the current filters while opening a series leaves it alone. Count first, then the first
    // page, then scroll to the top.
    LaunchedEffect(group, favoritesOnly, favoriteKeys, searchQuery, selectedSeries == null) {
        if (selectedSeries != null) return@LaunchedEffect
        series.clear()
        total = retryDatabaseLock { countSeries(identity, group, searchQuery, favoritesOnly, favoriteKeys) }
        series.addAll(
            retryDatabaseLock { loadSeriesEntries(identity, group, searchQuery, favoritesOnly, favoriteKeys) }
        )
        listState.scrollToItem(0)
    }

    // Loads the seasons of the opened series; on the list level it only clears them.
    LaunchedEffect(group, selectedSeries) {
        seasons.clear()
        episodes.clear()
        selectedSeries?.let {
            seasons.addAll(retryDatabaseLock { loadSeriesSeasons(identity, selectedSeriesState) })
        }
        listState.scrollToItem(0)
    }

    // Episodes load only when both a series and a season are chosen; any other combination leaves
    // the list empty.
    LaunchedEffect(group, selectedSeries, selectedSeason) {
        episodes.clear()
        if (selectedSeries == null) return@LaunchedEffect
        if (selectedSeason == Int.MIN_VALUE) return@LaunchedEffect
        // The current section search text is passed to the episode count and page queries.
        total = retryDatabaseLock { loadEpisodeCount(identity, searchQuery, selectedSeriesState, selectedSeasonState) }
        episodes.addAll(
            retryDatabaseLock { loadEpisodes(identity, searchQuery, selectedSeriesState, selectedSeasonState) }
        )
        listState.scrollToItem(0)
    }

    // Paging: watches the last visible row index and loads more within 8 rows of the end, the
    // spinner row included in the count. distinctUntilChanged stops a scroll within the same row
    // from querying twice, and loadingMore drops triggers while a page is in flight. With 40 rows,
    // a last visible index of 32 loads the next page (32 ≥ 40 − 8).
    LaunchedEffect(group, selectedSeries, selectedSeason, listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                if (loadingMore || lastVisible < 0) return@collect
                val nearBottom = lastVisible >= listState.layoutInfo.totalItemsCount - 8
                if (!nearBottom) return@collect
                loadingMore = true
                when {
                    // List level: more series are fetched only while fewer than total are loaded,
                    // and the page is filtered against the loaded keys before it is appended.
                    selectedSeries == null && series.size < total -> {
                        val page = retryDatabaseLock {
                            loadSeriesPage(
                                identity,
                                group,
                                series,
                                searchQuery,
                                favoritesOnly,
                                favoriteKeys
                            )
                        }
                        series.addAll(page.filter { entry -> series.none { it.key == entry.key } })
                    }
                    // The season list is loaded whole, so there is nothing to page.
                    selectedSeries != null && selectedSeason == Int.MIN_VALUE -> Unit
                    // Episode level: the page query runs on the IO dispatcher, and entries whose
                    // URL is already listed are dropped; the URL is also the row key in
                    // seriesNavigationItems, and a LazyColumn rejects duplicate keys.
                    selectedSeries != null && episodes.size < total -> {
                        val page = retryDatabaseLock {
                            withContext(Dispatchers.IO) { queryEpisodePage(
                                identity,
                                episodes,
                                searchQuery,
                                selectedSeriesState,
                                selectedSeasonState
                            ) }
                        }
                        episodes.addAll(page.filter { entry -> episodes.none { it.url == entry.url } })
                    }
                }
                loadingMore = false
            }
    }

    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back button mirrors the BackHandler above.
            if (selectedSeries != null) {
                TextButton(
                    onClick = {
                        if (selectedSeason != Int.MIN_VALUE) selectedSeason = Int.MIN_VALUE else selectedSeries = null
                    }
                ) { seasonBackLabel(selectedSeasonState) }
            }
            // Header per level: the series count, the series name, or the name with the season.
            // Seasons are zero-padded to two digits, so 3 shows "Temporada 03" and 12 "Temporada
            // 12"; season 0 reads "Temporada sem número".
            Text(
                text = when {
                    selectedSeries == null -> "SÉRIES · $total títulos"
                    selectedSeason == Int.MIN_VALUE -> selectedSeries!!.name
                    selectedSeason == 0 -> "${selectedSeries!!.name} · Temporada sem número"
                    else -> "${selectedSeries!!.name} · Temporada ${selectedSeason.toString().padStart(2, '0')}"
                },
                modifier = Modifier.weight(1f),
                color = TextMain,
                fontSize = if (compact) 14.sp else 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows come from seriesNavigationItems, which picks the level from the same two
            // states; the sidebar parameters are fixed here and the typed callbacks are cast back
            // from Any.
            seriesNavigationItems(
                seriesGroups = series,
                seriesSeasons = seasons,
                seriesEpisodes = episodes,
                selectedSeries = selectedSeriesState,
                collapsed = false,
                onToggleSidebar = {},
                adultUnlocked = adultUnlocked,
                onUnlockAdult = onUnlock,
                selectedSeason = selectedSeasonState,
                compactSeries = compact,
                onToggleBookmark = { onToggleFavorite(it as SeriesEntry) },
                bookmarks = favoriteKeys,
                onPlay = { onSelectEpisode(it as Channel) },
                loading = loadingMore,
                episodesMode = episodesMode
            )
        }
    }
}

/**
 * Small accessors for the lazy-list builders, which receive state holders rather than values so
 * their clicks can write back.
 */
private fun readSeriesState(state: MutableState<SeriesEntry?>): SeriesEntry? = state.value

private fun selectSeries(state: MutableState<SeriesEntry?>, value: SeriesEntry?) {
    state.value = value
}

internal fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun readIntState(state: MutableIntState): Int = state.intValue

private fun readBoolState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Int.MIN_VALUE marks "no season selected": going back from the season list leaves the series.
private fun resetSeriesNavigation(selectedSeason: MutableIntState, selectedSeries: MutableState<SeriesEntry?>) {
    // The season is read before it is reset; with the two lines swapped every call would clear the
    // series as well.
    if (readIntState(selectedSeason) == Int.MIN_VALUE) selectSeries(selectedSeries, null)
    setIntState(selectedSeason, Int.MIN_VALUE)
}

private fun resetSeasonNavigation(selectedSeason: MutableIntState, selectedSeries: MutableState<SeriesEntry?>) {
    if (readIntState(selectedSeason) == Int.MIN_VALUE) selectSeries(selectedSeries, null)
    setIntState(selectedSeason, Int.MIN_VALUE)
}

@Composable
private fun RowScope.seasonBackLabel(selectedSeason: MutableIntState) {
    // Names the level the button leads to: the season list when a season is open, otherwise the
    // full series list.
    Text(
        if (readIntState(selectedSeason) != Int.MIN_VALUE) "‹ Temporadas" else "‹ Todas as séries",
        color = Orange,
        maxLines = 1
    )
}

/**
 * Emits the rows of exactly one level, chosen the same way as the header: no series gives series
 * rows keyed "group:name", a series without a season gives season rows keyed by number, and both
 * set give episode rows keyed by URL. Keys must be unique within one LazyColumn. After the rows
 * come the optional spinner and, in episodes mode, a hint row.
 */
private fun LazyListScope.seriesNavigationItems(
    seriesGroups: SnapshotStateList<SeriesEntry>,
    seriesSeasons: SnapshotStateList<SeriesSeason>,
    seriesEpisodes: SnapshotStateList<Channel>,
    selectedSeries: MutableState<SeriesEntry?>,
    collapsed: Boolean,
    onToggleSidebar: () -> Unit,
    adultUnlocked: Boolean,
    onUnlockAdult: () -> Unit,
    selectedSeason: MutableIntState,
    compactSeries: Boolean,
    onToggleBookmark: (Any) -> Unit,
    bookmarks: Set<Any>,
    onPlay: (Any) -> Unit,
    loading: Boolean,
    episodesMode: MutableState<Boolean>
) {
    if (readSeriesState(selectedSeries) == null) {
        items(
            count = seriesGroups.size,
            key = { index -> "${seriesGroups[index].group}:${seriesGroups[index].name}" },
            itemContent = {
                seriesEntryContent(
                    seriesGroups = seriesGroups,
                    item = it,
                    collapsed = collapsed,
                    onToggleSidebar = onToggleSidebar,
                    adultUnlocked = adultUnlocked,
                    onUnlockAdult = onUnlockAdult,
                    selectedSeason = selectedSeason,
                    selectedSeries = selectedSeries,
                    compactSeries = compactSeries,
                    onToggleBookmark = onToggleBookmark,
                    bookmarks = bookmarks
                )
            }
        )
    } else if (readIntState(selectedSeason) == Int.MIN_VALUE) {
        items(
            count = seriesSeasons.size,
            key = { index -> seriesSeasons[index].number },
            itemContent = {
                seasonContent(
                    seriesSeasons = seriesSeasons,
                    item = it,
                    selectedSeason = selectedSeason
                )
            }
        )
    } else {
        items(
            count = seriesEpisodes.size,
            key = { index -> seriesEpisodes[index].url },
            itemContent = {
                channelContent(
                    channels = seriesEpisodes,
                    item = it,
                    collapsed = collapsed,
                    onToggleSidebar = onToggleSidebar,
                    onPlay = onPlay,
                    compactSeries = compactSeries
                )
            }
        )
    }
    // A spinner row shows while the next page loads.
    if (loading) item(content = ComposableSingletonsMainActivityKt.seriesLoadingItem)
    // Focusable so the hint can take D-pad focus.
    if (readBoolState(episodesMode)) {
        item { Text("Nível: Episodios (Select = play, Prev = voltar)", color = TextMuted, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp).focusable(true)) }
    }
}

// One series row: the series logo, name and counts, opening its seasons (adult-only series ask for the PIN first) with a favourite star.
@Composable
private fun LazyItemScope.seriesEntryContent(
    seriesGroups: SnapshotStateList<SeriesEntry>,
    item: Int,
    collapsed: Boolean,
    onToggleSidebar: () -> Unit,
    adultUnlocked: Boolean,
    onUnlockAdult: () -> Unit,
    selectedSeason: MutableIntState,
    selectedSeries: MutableState<SeriesEntry?>,
    compactSeries: Boolean,
    onToggleBookmark: (Any) -> Unit,
    bookmarks: Set<Any>
) {
    // The lock is per series: adultOnly entries stay locked until the shared adultUnlocked flag is
    // set.
    val entry = seriesGroups[item]
    val locked = entry.adultOnly && !adultUnlocked
    Surface(
        modifier = Modifier.fillMaxWidth().clickable {
            // A locked row opens the PIN prompt through onUnlockAdult instead of opening; once a
            // correct PIN sets adultUnlocked, the row recomposes unlocked.
            if (locked) {
                onUnlockAdult()
            } else {
                // Opening a series also resets the season, so its season list shows rather than an
                // old season.
                selectSeries(selectedSeries, entry)
                setIntState(selectedSeason, Int.MIN_VALUE)
            }
        },
        shape = RoundedCornerShape(9.dp),
        color = Panel,
    ) {
        Row(Modifier.padding(if (compactSeries) 8.dp else 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text((if (locked) "🔒 " else "") + entry.name, color = TextMain, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${entry.seasonCount} temporadas · ${entry.episodeCount} episódios", color = TextMuted, fontSize = 12.sp)
            }
            IconButton(onClick = { onToggleBookmark(entry) }) {
                // The star reflects whether entry.key is in the bookmark set; the toggle itself
                // belongs to the caller.
                Text(if (entry.key in bookmarks) "★" else "☆", color = Orange)
            }
        }
    }
}

// One season row: "Temporada NN · x episódios", opening its episodes.
@Composable
private fun LazyItemScope.seasonContent(
    seriesSeasons: SnapshotStateList<SeriesSeason>,
    item: Int,
    selectedSeason: MutableIntState
) {
    val season = seriesSeasons[item]
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { setIntState(selectedSeason, season.number) },
        shape = RoundedCornerShape(9.dp),
        color = Panel,
    ) {
        // Season 0 gets its own label; others are zero-padded, so season 5 with 12 episodes reads
        // "Temporada 05 · 12 episódios".
        Text(
            (if (season.number == 0) "Temporada sem número" else "Temporada ${season.number.toString().padStart(2, '0')}") + " · ${season.episodeCount} episódios",
            Modifier.padding(12.dp),
            color = TextMain,
        )
    }
}

// One episode row: its artwork and title, opening the player.
@Composable
private fun LazyItemScope.channelContent(
    channels: SnapshotStateList<Channel>,
    item: Int,
    collapsed: Boolean,
    onToggleSidebar: () -> Unit,
    onPlay: (Any) -> Unit,
    compactSeries: Boolean
) {
    val channel = channels[item]
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onPlay(channel) },
        shape = RoundedCornerShape(9.dp),
        color = Panel,
    ) {
        Row(Modifier.padding(if (compactSeries) 8.dp else 12.dp), verticalAlignment = Alignment.CenterVertically) {
            ContentArtwork(channel)
            Text(channel.title, Modifier.padding(start = 10.dp), color = TextMain, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Main browsing screen for a loaded list. With no section open it shows the home: search mode, the
 * wide catalog layout, or narrow tiles with a logo or banner. With a section open it shows a group
 * sidebar beside paged channel rows or the SeriesBrowser. Rows come from the identity's store 150
 * at a time, favourites and resume entries are stored per playlistKey, adult groups stay locked
 * until the PIN dialog accepts a PIN, and the playlist, format and PIN dialogs draw over the
 * active view.
 */
@Composable
internal fun HomeScreen(
    identity: DeviceIdentity,
    list: LoadedList,
    resumeRevision: Int,
    banners: List<PromoBanner>,
    bannerIntervalSeconds: Int,
    resellerLogoUrl: String,
    clientName: String,
    streamFormat: String,
    onStreamFormatChange: (String) -> Unit,
    onSync: () -> Unit,
    onRefreshPlaylistOptions: (() -> Unit) -> Unit,
    onSelectPlaylist: (Int) -> Unit,
    busy: Boolean,
    onSelect: (Channel) -> Unit,
) {
    // Per-playlist key: the selected playlist ID, or the list name when none is selected.
    // Favourites, resume entries and most screen state are keyed on it, so switching playlists
    // resets them.
    val playlistKey = list.selectedPlaylistId?.toString() ?: list.name

    // The first read runs synchronously during composition so resume entries show at once; the
    // effect rereads them on IO when the key or resumeRevision changes.
    var resumeEntries by remember(playlistKey) { mutableStateOf(identity.resumeEntries(playlistKey)) }
    LaunchedEffect(playlistKey, resumeRevision) {
        resumeEntries = withContext(Dispatchers.IO) {
            identity.resumeEntries(playlistKey)
        }
    }

    // null is the home view. Saveable, so the open section survives activity recreation; keyed on
    // playlistKey so a new playlist returns home.
    var section by rememberSaveable(playlistKey) { mutableStateOf<String?>(null) }
    var group by rememberSaveable(playlistKey, section) { mutableStateOf("Todos") }
    // Not saveable: the unlock lasts only while this composition does, and leaving a section or
    // switching playlist locks again.
    var adultUnlocked by remember(playlistKey) { mutableStateOf(false) }
    // Group to select once a PIN is accepted; null leaves the group unchanged.
    var pendingAdultGroup by remember { mutableStateOf<String?>(null) }
    var showPinDialog by remember { mutableStateOf(false) }
    var showPlaylistDialog by remember { mutableStateOf(false) }
    var searchMode by rememberSaveable { mutableStateOf(false) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    // Per-section search text, separate from the home-level searchQuery.
    var sectionSearchQuery by rememberSaveable(playlistKey, section) { mutableStateOf("") }
    // Favourites of the open section: channel URLs for live and movies, series keys for series.
    // Both start empty and are filled by the favourites effect below.
    var favoriteUrls by remember(playlistKey, section) { mutableStateOf<Set<String>>(emptySet()) }
    var favoriteSeriesKeys by remember(playlistKey, section) { mutableStateOf<Set<String>>(emptySet()) }
    // Global search results, reset when a new list revision arrives.
    val searchResults = remember(list.revision) { mutableStateListOf<Channel>() }
    var searchTotal by remember(list.revision) { mutableIntStateOf(0) }
    var pinInput by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf("") }

    // Groups of the open section without the favourites pseudo-group, ordered by display label
    // after accent folding: "Canais | Ação" sorts as "acao", ahead of "Canais | Bebês" sorted as
    // "bebes".
    val groups = section?.let { currentSection ->
        list.groups[currentSection].orEmpty()
            .filter { it != "★ Favoritos" }
            .sortedBy { normalizedCategory(displayGroupLabel(it)) }
    } ?: emptyList()
    val favoritesOnly = group == "★ Favoritos"
    val filter = if (group != "Todos" && !favoritesOnly) group else null

    // Rows of the open live or movies section. Its keys match the loading effect's, so toggling a
    // favourite or typing in the section search empties the list and the effect refills it from
    // offset 0.
    val visible = remember(list.revision, section, group, adultUnlocked, favoriteUrls, sectionSearchQuery) {
        mutableStateListOf<Channel>()
    }
    var total by remember(list.revision, section, group) { mutableIntStateOf(0) }
    // Starts true for live and movies so the empty-state text does not flash before the first
    // query; the series section has SeriesBrowser's own loading flag.
    val loading = remember(list.revision, section, group, adultUnlocked) {
        mutableStateOf(section != null && section != "series")
    }
    val listState = rememberLazyListState()
    // One lock per query set; the pager takes it so two page loads never append at the same time.
    val mutex = remember(list.revision, section, group, adultUnlocked) { Mutex() }

    val configuration = LocalConfiguration.current
    // Layout flags from the configuration, in dp. An 800×400 landscape phone is shortLandscape,
    // compact and wideHome; a portrait phone 411 wide is compact only; a TV is wideHome at any
    // size.
    val shortLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
        configuration.screenHeightDp < 520
    val isTv = (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    val compact = configuration.screenWidthDp < 520 || shortLandscape
    val wideHome = isTv || configuration.screenWidthDp >= 720
    // With zero channels the section tiles and search are disabled and a waiting status row shows
    // instead.
    val hasContents = list.channelCount > 0

    val recentMovies = remember(list.revision) { mutableStateListOf<Channel>() }
    val recentSeries = remember(list.revision) { mutableStateListOf<SeriesEntry>() }
    var showFormatDialog by remember { mutableStateOf(false) }
    var selectedSeries by remember { mutableStateOf<SeriesEntry?>(null) }
    var seriesOpenRequest by remember { mutableIntStateOf(0) }

    // Favourites are stored per playlist and section; the series section's set holds series keys,
    // the others channel URLs.
    LaunchedEffect(playlistKey, section) {
        val currentSection = section ?: return@LaunchedEffect
        val saved = withContext(Dispatchers.IO) {
            identity.favorites(playlistKey, currentSection)
        }
        if (currentSection == "series") {
            favoriteSeriesKeys = saved
        } else {
            favoriteUrls = saved
        }
    }

    // Refreshes the recent movies and series rows when a new list revision arrives. The old rows
    // are cleared only after both queries return, so they do not go blank while the database
    // works.
    LaunchedEffect(list.revision) {
        if (!hasContents) {
            recentMovies.clear()
            recentSeries.clear()
            return@LaunchedEffect
        }
        val freshMovies = retryDatabaseLock { freshMovies(identity) }
        val freshSeries = retryDatabaseLock { freshSeries(identity) }
        recentMovies.clear()
        recentMovies.addAll(freshMovies)
        recentSeries.clear()
        recentSeries.addAll(freshSeries)
    }

    // Back leaves search first; otherwise it closes the section, which also resets the group,
    // locks adult content again and drops any requested series.
    BackHandler(enabled = section != null || searchMode) {
        if (searchMode) {
            searchMode = false
            searchQuery = ""
        } else {
            section = null
            group = "Todos"
            adultUnlocked = false
            selectedSeries = null
        }
    }

    // The index resets to the first banner whenever the banner list changes.
    var bannerIndex by remember(banners) { mutableIntStateOf(0) }
    // Rotates only on the home view, outside search, with at least two banners. With 3 banners and
    // a 7-second interval the index goes 0, 1, 2, 0, one step every 7 s; leaving home cancels the
    // loop, and returning resumes from the current index.
    LaunchedEffect(banners, bannerIntervalSeconds, section, searchMode) {
        if (section != null || searchMode || banners.size <= 1) return@LaunchedEffect
        while (true) {
            delay(bannerIntervalSeconds * 1000L)
            bannerIndex = (bannerIndex + 1) % banners.size
        }
    }
    // getOrNull gives null for an empty list, which selects the layouts without a banner below.
    val banner = banners.getOrNull(bannerIndex)

    // Global search: results clear on every keystroke, queries need at least 2 trimmed characters,
    // and the 250 ms delay acts as a debounce because each new query restarts this effect and
    // cancels the waiting run.
    LaunchedEffect(list.revision, searchMode, searchQuery) {
        searchResults.clear()
        searchTotal = 0
        val query = searchQuery.trim()
        if (!searchMode || query.length < 2) return@LaunchedEffect
        delay(250)
        // The search gives a pair: the total match count and the rows to show.
        val result = retryDatabaseLock { SearchChannelsAsync(identity, query)() }
        searchTotal = result.first
        searchResults.addAll(result.second)
    }

    // Loads the first page of the open live or movies section: the total for the header, then up
    // to 150 rows from offset 0, then a scroll to the top. For series or home it only resets the
    // count and the loading flag. loading is cleared in finally, so cancellation by a key change
    // cannot leave the spinner stuck.
    LaunchedEffect(list.revision, section, group, adultUnlocked, favoriteUrls, sectionSearchQuery) {
        val currentSection = section
        visible.clear()
        if (currentSection == null || currentSection == "series") {
            total = 0
            loading.value = false
            return@LaunchedEffect
        }
        loading.value = true
        try {
            // Short debounce while the section filter is being typed.
            if (sectionSearchQuery.isNotBlank()) delay(180)
            total = retryDatabaseLock {
                withContext(Dispatchers.IO) { identity.countChannels(currentSection, filter, sectionSearchQuery, favoritesOnly, favoriteUrls, adultUnlocked) }
            }
            visible.addAll(retryDatabaseLock {
                withContext(Dispatchers.IO) { identity.queryChannels(currentSection, filter, 150, 0, true, sectionSearchQuery, favoritesOnly, favoriteUrls, adultUnlocked) }
            })
            listState.scrollToItem(0)
        } finally {
            loading.value = false
        }
    }

    // Loads the next page once the last visible row reaches the end of the loaded rows.
    LaunchedEffect(list.revision, section, group, adultUnlocked, listState, favoriteUrls, sectionSearchQuery) {
        val currentSection = section ?: return@LaunchedEffect
        if (currentSection == "series") return@LaunchedEffect
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                if (loading.value || lastVisible < visible.size - 1 || visible.size >= total) return@collect
                // The mutex queues a second trigger behind the first instead of letting both
                // append; the offset, visible.size, is read inside the lock after any earlier
                // append.
                mutex.withLock {
                    loading.value = true
                    try {
                        visible.addAll(retryDatabaseLock {
                            withContext(Dispatchers.IO) { identity.queryChannels(currentSection, filter, 150, visible.size, true, sectionSearchQuery, favoritesOnly, favoriteUrls, adultUnlocked) }
                        })
                    } finally {
                        loading.value = false
                    }
                }
            }
    }

    // Flips one series key in the favourites set and stores the whole set for this playlist and
    // section; on the home view it does nothing.
    fun toggleSeriesFavorite(entry: SeriesEntry) {
        val currentSection = section ?: return
        val favorite = entry.key !in favoriteSeriesKeys
        favoriteSeriesKeys = if (favorite) favoriteSeriesKeys + entry.key else favoriteSeriesKeys - entry.key
        identity.saveFavorites(playlistKey, currentSection, favoriteSeriesKeys)
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(
                horizontal = if (compact) 14.dp else 22.dp,
                vertical = if (shortLandscape) 6.dp else 16.dp,
            ),
    ) {
        // Top action row; which buttons show depends on the home layout, since the wide catalog
        // sidebar has its own search, format and sync entries.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            // The stream-format button shows only on narrow layouts.
            if (!wideHome) {
                IconButton(
                    onClick = { showFormatDialog = true },
                    modifier = Modifier.semantics { contentDescription = "Formato de transmissão" },
                ) { Text("⚙", color = TextMain) }
            }
            // Search opens only from the narrow home and stays disabled until the list has
            // channels.
            if (section == null && !searchMode && !wideHome) {
                IconButton(
                    onClick = { searchMode = true },
                    modifier = Modifier.semantics { contentDescription = "Pesquisar" },
                    enabled = hasContents,
                ) { Text("⌕", color = TextMain) }
            }
            // Sync shows everywhere except on the wide home.
            if (!(section == null && wideHome)) {
                IconButton(
                    onClick = onSync,
                    modifier = Modifier.semantics { contentDescription = "Sincronizar" },
                    enabled = !busy,
                ) {
                    // While busy the button shows a spinner and is disabled.
                    if (busy) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Orange, strokeWidth = 2.dp)
                    } else {
                        Text("⟳", color = TextMain)
                    }
                }
            }
        }
        // Status row for a list with no channels yet: connecting while a sync runs, otherwise
        // waiting for the panel to link a list.
        if (!hasContents) {
            Row(Modifier.fillMaxWidth().height(24.dp), verticalAlignment = Alignment.CenterVertically) {
                if (busy) {
                    CircularProgressIndicator(Modifier.size(15.dp), color = Orange, strokeWidth = 2.dp)
                }
                Text(
                    if (busy && hasContents) "  Sincronizando"
                    else if (busy) "  Conectando e preparando sua lista…"
                    else "  Aguardando a lista ser vinculada no painel",
                    color = TextMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (section == null) {
            if (searchMode) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Pesquisar") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(cursorColor = Orange, focusedBorderColor = Orange),
                    )
                    TextButton(onClick = {
                        searchMode = false
                        searchQuery = ""
                    }) { Text("Fechar", color = Orange) }
                }
                // Uses the search effect's 2-character minimum, so the hint and the result count
                // match what was queried.
                if (searchQuery.trim().length < 2) {
                    Text("Digite ao menos 2 caracteres para pesquisar.", Modifier.padding(top = 12.dp), color = TextMuted)
                } else {
                    Text("$searchTotal resultados", Modifier.padding(vertical = 10.dp), color = TextMuted)
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows without keys, rebuilt from scratch by every query.
                    items(searchResults) { channel ->
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable { onSelect(channel) },
                            shape = RoundedCornerShape(9.dp),
                            color = Panel,
                        ) {
                            Text(
                                channel.title,
                                Modifier.padding(12.dp),
                                color = TextMain,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            } else if (wideHome) {
                // Wide home. Removing a resume entry deletes it from storage and drops it locally
                // without a reload; opening a series jumps to the series section and bumps
                // seriesOpenRequest so SeriesBrowser opens that entry even if it was the last one
                // requested.
                CatalogHomeContent(
                    Modifier.fillMaxWidth().weight(1f),
                    isTv,
                    list.name,
                    identity.id,
                    resellerLogoUrl,
                    clientName,
                    busy,
                    banner,
                    resumeEntries,
                    { entry ->
                        identity.clearResumeEntry(playlistKey, entry.channel)
                        resumeEntries = resumeEntries - entry
                    },
                    recentMovies,
                    recentSeries,
                    { searchMode = true },
                    { key ->
                        section = key
                        group = "Todos"
                        selectedSeries = null
                    },
                    { entry ->
                        section = "series"
                        group = "Todos"
                        selectedSeries = entry
                        seriesOpenRequest++
                    },
                    { onRefreshPlaylistOptions { showPlaylistDialog = true } },
                    onSync,
                    { showFormatDialog = true },
                    onSelect,
                )
            } else {
                // Each tile: section key to (glyph, label).
                val sections = listOf(
                    "live" to ("▣" to "TV ao vivo"),
                    "movies" to ("▶" to "Filmes"),
                    "series" to ("▤" to "Séries"),
                )
                // Logo, tagline and tiles, unless the screen is short landscape or TV and has a
                // banner; that case gets the split layout with the banner instead.
                if ((!shortLandscape && !isTv) || banner == null) {
                    if (resellerLogoUrl.isNotBlank()) {
                        AsyncImage(
                            model = resellerLogoUrl,
                            contentDescription = "Logo da revenda",
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .width(if (shortLandscape) 120.dp else if (compact) 190.dp else 360.dp)
                                .height(if (shortLandscape) 80.dp else if (compact) 125.dp else 160.dp),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        Image(
                            painterResource(R.drawable.velririx_logo),
                            "Logo VelriRix",
                            Modifier
                                .align(Alignment.CenterHorizontally)
                                .width(if (shortLandscape) 90.dp else if (compact) 150.dp else 360.dp)
                                .height(if (shortLandscape) 135.dp else if (compact) 225.dp else 205.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    Text(
                        "O Melhor Streaming começa aqui !",
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(top = 2.dp, bottom = if (shortLandscape) 6.dp else 14.dp),
                        color = TextMain,
                        fontSize = (if (shortLandscape) 16 else if (compact) 18 else 24).sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(if (!shortLandscape) (if (compact) 6.dp else 14.dp) else 2.dp))
                    // Compact: the three tiles split the width equally; otherwise fixed 190×126 dp
                    // tiles sit in a horizontally scrollable row.
                    if (compact) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            sections.forEach { (key, tile) ->
                                Surface(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(if (shortLandscape) 70.dp else 88.dp)
                                        .clickable(enabled = hasContents) {
                                            // Tiles open only when the list has channels, and
                                            // opening resets the group.
                                            section = key
                                            group = "Todos"
                                        },
                                    shape = RoundedCornerShape(12.dp),
                                    color = Panel,
                                    border = BorderStroke(1.dp, Border),
                                ) {
                                    Column(
                                        Modifier.fillMaxSize(),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Text(tile.first, color = Orange, fontSize = 22.sp)
                                        Text(tile.second, color = TextMain, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    } else {
                        Row(
                            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            sections.forEach { (key, tile) ->
                                Surface(
                                    modifier = Modifier
                                        .width(190.dp)
                                        .height(126.dp)
                                        .clickable(enabled = hasContents) {
                                            section = key
                                            group = "Todos"
                                        },
                                    shape = RoundedCornerShape(16.dp),
                                    color = Panel,
                                    border = BorderStroke(1.dp, Border),
                                ) {
                                    Column(
                                        Modifier.fillMaxSize(),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Text(tile.first, color = Orange, fontSize = 22.sp)
                                        Text(tile.second, color = TextMain, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                    // Current-list card: refreshes the playlist options, then opens the list
                    // dialog through the callback, and is disabled while busy. Its content
                    // description is the list name.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(top = 10.dp)
                            .width(if (compact) 160.dp else 190.dp)
                            .height(if (shortLandscape) 70.dp else if (compact) 88.dp else 126.dp)
                            .semantics { contentDescription = list.name }
                            .clickable(enabled = !busy) { onRefreshPlaylistOptions { showPlaylistDialog = true } },
                        shape = RoundedCornerShape(if (compact) 12.dp else 16.dp),
                        color = Panel,
                        border = BorderStroke(1.dp, Border),
                    ) {
                        Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                list.name,
                                color = TextMain,
                                fontSize = (if (shortLandscape) 13 else if (compact) 14 else 16).sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // Takes the leftover height so the content above stays at the top.
                    Spacer(Modifier.weight(1f))
                } else {
                    // Split layout: 34% for tagline, tiles and list button, 66% for the banner.
                    Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Column(
                            Modifier.fillMaxHeight().weight(0.34f),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                        ) {
                            Text(
                                "O Melhor Streaming começa aqui !",
                                Modifier.padding(bottom = 2.dp),
                                color = TextMain,
                                fontSize = (if (isTv) 22 else 13).sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            sections.forEach { (key, tile) ->
                                Surface(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .weight(1f)
                                        .clickable(enabled = hasContents) {
                                            section = key
                                            group = "Todos"
                                        },
                                    shape = RoundedCornerShape(10.dp),
                                    color = Panel,
                                    border = BorderStroke(1.dp, Border),
                                ) {
                                    Row(
                                        Modifier.fillMaxSize().padding(horizontal = 12.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(tile.first, color = Orange, fontSize = (if (isTv) 22 else 14).sp)
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            tile.second,
                                            color = TextMain,
                                            fontSize = (if (isTv) 18 else 12).sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }
                                }
                            }
                            TextButton(
                                onClick = { onRefreshPlaylistOptions { showPlaylistDialog = true } },
                                modifier = Modifier.fillMaxWidth().height(38.dp),
                                enabled = !busy,
                            ) {
                                Text(list.name, color = TextMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        Surface(
                            modifier = Modifier.fillMaxHeight().weight(0.66f),
                            shape = RoundedCornerShape(12.dp),
                            color = Panel,
                            border = BorderStroke(1.dp, Border),
                        ) {
                            // banner is non-null here, because this branch runs only when the
                            // condition above failed, which needs a banner. TV crops the image to
                            // fill; other screens fit the whole image.
                            AsyncImage(
                                model = banner.url,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = if (isTv) ContentScale.Crop else ContentScale.Fit,
                            )
                        }
                    }
                }
            }
        } else {
            // Section view: the title, then the group sidebar beside the search field and rows.
            Row(Modifier.padding(top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(sectionLabel(section!!), color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Row(Modifier.fillMaxSize()) {
                // Narrow sidebar on compact screens, wide otherwise.
                val sidebarWidth = if (compact) 112.dp else 240.dp
                Column(
                    Modifier
                        .width(sidebarWidth)
                        .fillMaxHeight()
                        .background(Panel, RoundedCornerShape(12.dp))
                        .verticalScroll(rememberScrollState())
                        .padding(8.dp),
                ) {
                    // Back to the home view, locking adult content again.
                    TextButton(
                        onClick = {
                            section = null
                            group = "Todos"
                            adultUnlocked = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("← Voltar", color = Orange) }
                    Spacer(Modifier.height(4.dp))
                    (listOf("Todos", "★ Favoritos") + groups).forEach { groupName ->
                        val locked = isAdultCategory(groupName) && !adultUnlocked
                        // Sidebar entries: the two pseudo-groups, then the sorted groups. A group
                        // whose name matches the adult pattern stays locked until a PIN is
                        // accepted; tapping it stores it as pending and opens an empty PIN dialog
                        // instead of selecting it.
                        val label = displayGroupLabel(groupName)
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp)
                                .clickable {
                                    if (locked) {
                                        pendingAdultGroup = groupName
                                        pinInput = ""
                                        pinError = ""
                                        showPinDialog = true
                                    } else {
                                        group = groupName
                                    }
                                },
                            shape = RoundedCornerShape(9.dp),
                            color = if (group == groupName) Orange else Panel,
                        ) {
                            Text(
                                (if (locked) "🔒 " else "") + label,
                                Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                                color = if (group == groupName) Color.Black else TextMain,
                                fontSize = (if (compact) 11 else 13).sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // Section search; each change reloads the rows after the 180 ms debounce in
                    // the loading effect.
                    OutlinedTextField(
                        value = sectionSearchQuery,
                        onValueChange = { sectionSearchQuery = it },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        placeholder = { Text("Pesquisar em ${sectionLabel(section.orEmpty())}") },
                        leadingIcon = { Text("⌕") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(cursorColor = Orange, focusedBorderColor = Orange),
                    )
                    if (section == "series") {
                        SeriesBrowser(
                            identity,
                            if (favoritesOnly) null else filter,
                            favoritesOnly,
                            favoriteSeriesKeys,
                            sectionSearchQuery,
                            compact,
                            adultUnlocked,
                            selectedSeries,
                            seriesOpenRequest,
                            Modifier.weight(1f),
                            {
                                pendingAdultGroup = filter
                                pinInput = ""
                                pinError = ""
                                showPinDialog = true
                            },
                            ::toggleSeriesFavorite,
                            onSelect,
                        )
                    } else {
                        // Header with the section name in upper case and the row total, such as
                        // "FILMES · 320 itens".
                        Text(
                            "${sectionLabel(section!!).uppercase(Locale.ROOT)} · $total itens",
                            Modifier.padding(bottom = 10.dp),
                            color = TextMain,
                            fontSize = (if (compact) 15 else 18).sp,
                            fontWeight = FontWeight.Bold,
                        )
                        LazyColumn(
                            Modifier.weight(1f),
                            state = listState,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            items(visible) { channel ->
                                val favorite = channel.url in favoriteUrls
                                Surface(
                                    modifier = Modifier.fillMaxWidth().clickable { onSelect(channel) },
                                    shape = RoundedCornerShape(9.dp),
                                    color = Panel,
                                ) {
                                    Row(
                                        Modifier.padding(horizontal = 12.dp, vertical = if (compact) 8.dp else 12.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(
                                            channel.title,
                                            Modifier.weight(1f),
                                            color = TextMain,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        // Star toggle: updates the set and stores it at once;
                                        // because favoriteUrls keys the row list, the rows then
                                        // reload from the top.
                                        IconButton(onClick = {
                                            val currentSection = section ?: return@IconButton
                                            favoriteUrls = if (favorite) favoriteUrls - channel.url else favoriteUrls + channel.url
                                            identity.saveFavorites(playlistKey, currentSection, favoriteUrls)
                                        }) { Text(if (favorite) "★" else "☆", color = Orange) }
                                    }
                                }
                            }
                            // Trailing row: a spinner while loading, otherwise an empty-state
                            // entry when nothing was found.
                            if (loading.value) {
                                item {
                                    CircularProgressIndicator(Modifier.size(18.dp), color = Orange, strokeWidth = 2.dp)
                                }
                            } else if (visible.isEmpty()) {
                                item {
                                    // An empty, locked adult group offers the unlock button; the
                                    // other empty states are favourites, search and plain, in that
                                    // priority.
                                    if (filter != null && isAdultCategory(filter) && !adultUnlocked) {
                                        TextButton(onClick = {
                                            pendingAdultGroup = filter
                                            pinInput = ""
                                            pinError = ""
                                            showPinDialog = true
                                        }) { Text("Desbloquear", color = Orange) }
                                    } else {
                                        Text(
                                            if (favoritesOnly) "Nenhum favorito"
                                            else if (sectionSearchQuery.isNotBlank()) "Nenhum resultado"
                                            else "Nenhum item",
                                            color = TextMuted,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Playlist chooser: "Atualizar listas" refreshes the options with an empty callback, so the
    // dialog just stays open; picking a list closes the dialog before the selection runs. The
    // selected playlist is highlighted, and the refresh and list buttons are disabled while busy.
    if (showPlaylistDialog) {
        AlertDialog(
            onDismissRequest = { showPlaylistDialog = false },
            confirmButton = {
                TextButton(onClick = { showPlaylistDialog = false }) { Text("Fechar", color = Orange) }
            },
            title = { Text("Listas") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(onClick = { onRefreshPlaylistOptions {} }, enabled = !busy) {
                        Text("Atualizar listas", color = Orange)
                    }
                    list.availablePlaylists.forEach { playlist ->
                        TextButton(
                            onClick = {
                                showPlaylistDialog = false
                                onSelectPlaylist(playlist.id)
                            },
                            enabled = !busy,
                        ) {
                            Text(playlist.name, color = if (playlist.id == list.selectedPlaylistId) Orange else TextMain)
                        }
                    }
                }
            },
            containerColor = Panel,
            titleContentColor = TextMain,
            textContentColor = TextMuted,
        )
    }
    if (showFormatDialog) {
        // Format dialog: each keystroke goes straight to onStreamFormatChange, with no separate
        // confirm step.
        AlertDialog(
            onDismissRequest = { showFormatDialog = false },
            confirmButton = {
                TextButton(onClick = { showFormatDialog = false }) { Text("Fechar", color = Orange) }
            },
            title = { Text("Formato") },
            text = {
                OutlinedTextField(
                    value = streamFormat,
                    onValueChange = onStreamFormatChange,
                    singleLine = true,
                )
            },
            containerColor = Panel,
            titleContentColor = TextMain,
            textContentColor = TextMuted,
        )
    }
    if (showPinDialog) {
        AlertDialog(
            onDismissRequest = { showPinDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    if (isAdultPin(pinInput)) {
                        // isAdultPin judges the input. A correct PIN unlocks adult content for
                        // this playlist and selects the pending group, if any; a wrong one keeps
                        // the dialog open with an error.
                        adultUnlocked = true
                        pendingAdultGroup?.let { group = it }
                        showPinDialog = false
                    } else {
                        pinError = "PIN incorreto"
                    }
                }) { Text("Confirmar", color = Orange) }
            },
            dismissButton = {
                TextButton(onClick = { showPinDialog = false }) { Text("Cancelar", color = TextMuted) }
            },
            title = { Text("Conteúdo adulto") },
            text = {
                Column {
                    // Typing clears the previous error.
                    OutlinedTextField(
                        value = pinInput,
                        onValueChange = {
                            pinInput = it
                            pinError = ""
                        },
                        singleLine = true,
                    )
                    if (pinError.isNotBlank()) {
                        Text(pinError, color = Orange)
                    }
                }
            },
            containerColor = Panel,
            titleContentColor = TextMain,
            textContentColor = TextMuted,
        )
    }
}

/**
 * Glyph-and-label row: the first string in the accent colour, the second cut to one line; tv
 * enlarges both.
 */
@Composable
private fun pairRow(content: Pair<String, String>, tv: Boolean) {
    Row(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            content.first,
            color = Orange,
            fontSize = if (tv) 32.sp else 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(end = 9.dp)
        )
        Text(
            content.second,
            color = TextMain,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontSize = if (tv) 19.sp else 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Hands the caller an action that raises the given flag once it decides to run it.
private fun requestWithFlag(
    action: (() -> Unit) -> Unit,
    flag: MutableState<Boolean>
) {
    action { flag.value = true }
}

/**
 * One-line list name in the accent colour, ellipsised when too long.
 */
@Composable
private fun RowScope.textButtonLabel(list: LoadedList) {
    Text(
        text = list.name,
        color = Orange,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Banner image cropped into a rounded frame, with the title, when not blank, on a translucent pill
 * at the bottom-left; a blank title falls back to a fixed content description.
 */
@Composable
private fun promoBannerContent(
    banner: PromoBanner,
    tv: Boolean
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = banner.url,
            contentDescription = banner.title.ifBlank { "Banner promocional Acme" },
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(12.dp))
        )
        if (banner.title.isNotBlank()) {
            Text(
                banner.title,
                color = TextMain,
                fontSize = if (tv) 20.sp else 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp)
                    .background(
                        color = Bg.copy(alpha = 0.78f),
                        shape = RoundedCornerShape(6.dp)
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}

private fun selectCategory(
    category: String,
    selectedCategory: MutableState<String>,
    subcategory: MutableState<String>
) {
    selectedCategory.value = category
    subcategory.value = "Todos"
}

/**
 * Vertical variant of pairRow: glyph above label, with fixed sizes.
 */
@Composable
private fun pairColumn(content: Pair<String, String>) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 3.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            content.first,
            color = Orange,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            content.second,
            color = TextMain,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// State readers and writers of the home screen pieces below.
private fun homeScreenSection(state: MutableState<String?>): String? = state.value
private fun homeScreenSetSection(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun homeScreenGroup(state: MutableState<String>): String = state.value
private fun homeScreenSetGroup(state: MutableState<String>, value: String) {
    state.value = value
}

private fun homeScreenSetSearchShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun homeScreenSetProfilesShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun homeScreenSetSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

// Opens an empty PIN prompt for the group, which is selected once the PIN is right.
private fun homeScreenPinFor(
    pendingGroup: MutableState<String>,
    pendingSearch: MutableState<String>,
    pinInput: MutableState<String>,
    showPin: MutableState<Boolean>,
    group: String
) {
    pendingGroup.value = group
    pendingSearch.value = ""
    pinInput.value = ""
    showPin.value = true
}

private fun homeScreenOpenSection(
    section: String,
    selectedGroupForSection: MutableState<String?>,
    searchText: MutableState<String>
) {
    homeScreenSetSection(selectedGroupForSection, section)
    homeScreenSetGroup(searchText, "Todos")
}

/**
 * Shows a pair as a large accent line above a smaller label.
 */
@Composable
private fun homeScreenListArea(pair: Pair<String, String>) {
    val (list, area) = pair
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            list,
            color = Orange,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            area,
            color = TextMain,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Spoken description for the change-list control, naming the current list.
 */
private fun SemanticsPropertyReceiver.homeScreenChangeListSemantics(list: LoadedList) {
    contentDescription = "Trocar lista; lista atual: " + list.name
}

/**
 * Hands request a callback that shows the profiles dialog, so the caller decides when, or whether,
 * it opens.
 */
private fun homeScreenOpenProfiles(
    request: Function1<Function0<Unit>, Unit>,
    showProfilesDialog: MutableState<Boolean>
) {
    request {
        homeScreenSetProfilesShown(showProfilesDialog, true)
    }
}

/**
 * Folder outline above the list name; icon and text shrink for medium and compact rails, the icon
 * from 28 to 22 or 18 dp.
 */
@Composable
private fun homeScreenListBadge(
    compactRail: Boolean, mediumRail: Boolean, list: LoadedList) {
    Column(
        modifier = Modifier.fillMaxSize().padding(if (compactRail) 6.dp else 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceEvenly
    ) {
        Canvas(modifier = Modifier.size(if (compactRail) 18.dp else if (mediumRail) 22.dp else 28.dp)) {
            val stroke = Stroke(width = 2.dp.toPx())
            // The path is in fractions of the canvas, so it scales with the size: on a 28 dp
            // canvas the left edge sits 0.08 × 28 ≈ 2.2 dp in, the outline spans 28% to 85% of the
            // height, and the tab's edge steps down to 43% at 55% of the width.
            val folder = Path().apply {
                moveTo(size.width * 0.08f, size.height * 0.28f)
                lineTo(size.width * 0.42f, size.height * 0.28f)
                lineTo(size.width * 0.55f, size.height * 0.43f)
                lineTo(size.width * 0.92f, size.height * 0.43f)
                lineTo(size.width * 0.92f, size.height * 0.85f)
                lineTo(size.width * 0.08f, size.height * 0.85f)
                close()
            }
            drawPath(folder, Orange, style = stroke)
        }
        Text(
            list.name,
            color = TextMain,
            fontSize = (if (compactRail) 11 else if (mediumRail) 12 else 17).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

private fun homeScreenCloseSection(
    selectedGroupForSection: MutableState<String?>,
    searchText: MutableState<String>,
    showSearchText: MutableState<Boolean>
) {
    homeScreenSetSection(selectedGroupForSection, null)
    homeScreenSetGroup(searchText, "Todos")
    homeScreenSetSearchShown(showSearchText, false)
}

// Locked groups ask for the PIN first; the others are selected right away.
private fun homeScreenSelectGroup(
    locked: Boolean,
    group: String,
    pendingGroupAfterPin: MutableState<String>,
    pendingSearchAfterPin: MutableState<String>,
    pinInput: MutableState<String>,
    showPinForPendingGroup: MutableState<Boolean>,
    searchText: MutableState<String>
) {
    if (locked) {
        homeScreenPinFor(pendingGroupAfterPin, pendingSearchAfterPin, pinInput, showPinForPendingGroup, group)
    } else {
        homeScreenSetGroup(searchText, group)
    }
}

/**
 * The selected group shows bold on black; a locked group gets a trailing symbol, and long names
 * wrap to two lines.
 */
@Composable
private fun homeScreenGroupLabel(
    locked: Boolean, text: String, group: String, compactRail: Boolean, selectedGroup: MutableState<String>) {
    Text(
        if (locked) "$text \uD83D\uDD12" else text,
        color = if (homeScreenGroup(selectedGroup) == group) Color.Black else TextMain,
        fontSize = if (compactRail) 10.sp else 14.sp,
        fontWeight = if (homeScreenGroup(selectedGroup) == group) FontWeight.Bold else FontWeight.Normal,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 11.dp)
    )
}

private fun homeScreenSearch(
    searchText: MutableState<String>,
    query: String
) {
    homeScreenSetSearchText(searchText, query)
}

@Composable
private fun homeScreenSectionSearchLabel(selectedGroupForSection: MutableState<String?>) {
    // Needs an open section: the !! throws when none is set.
    val section = sectionLabel(homeScreenSection(selectedGroupForSection)!!)
    Text(
        "Pesquisar em $section",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * PIN prompt whose pending group is the section itself.
 */
private fun homeScreenPinForSection(
    section: String,
    pendingGroupAfterPin: MutableState<String>,
    pendingSearchAfterPin: MutableState<String>,
    pinInput: MutableState<String>,
    showPinForPendingGroup: MutableState<Boolean>
) {
    homeScreenPinFor(pendingGroupAfterPin, pendingSearchAfterPin, pinInput, showPinForPendingGroup, section)
}

// Catalog home screen: a sidebar with navigation and list info, and a main column
// with a greeting and a lazy list of content.
@Composable
private fun CatalogHomeContent(
    modifier: Modifier,
    isTv: Boolean,
    listName: String,
    mac: String,
    resellerLogoUrl: String,
    clientName: String,
    busy: Boolean,
    banner: PromoBanner?,
    resumeEntries: List<ResumeEntry>,
    onRemoveResume: (ResumeEntry) -> Unit,
    recentMovies: List<Channel>,
    recentSeries: List<SeriesEntry>,
    onSearch: () -> Unit,
    onOpenSection: (String) -> Unit,
    onOpenSeries: (SeriesEntry) -> Unit,
    onChangeList: () -> Unit,
    onSync: () -> Unit,
    onChangeFormat: () -> Unit,
    onSelect: (Channel) -> Unit
) {
    // TV gets a wider sidebar and wider cards.
    val sidebarWidth = if (isTv) 205.dp else 180.dp
    val cardWidth = if (isTv) 136.dp else 120.dp

    Row(
        modifier = modifier
            .fillMaxSize()
            .background(Bg),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .width(sidebarWidth)
                .fillMaxHeight()
                .background(Color(0xFF101112))
                .padding(horizontal = 11.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(94.dp)
                    .padding(bottom = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // Same fallback as the other headers: the reseller logo when set, else the bundled
                // drawable.
                if (resellerLogoUrl.isNotBlank()) {
                    AsyncImage(
                        model = resellerLogoUrl,
                        contentDescription = "Logo da revenda",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(88.dp),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Image(
                        painter = painterResource(R.drawable.velririx_logo),
                        contentDescription = "Logo Vistamar",
                        modifier = Modifier.size(width = 142.dp, height = 88.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            CatalogNavButton(
                icon = "⌕",
                label = "Pesquisar",
                selected = false,
                onClick = onSearch
            )
            // Início is always selected because this view is the home. The section entries' click
            // lambdas are remembered per onOpenSection, so they keep their identity across
            // recompositions.
            CatalogNavButton(
                icon = "⌂",
                label = "Início",
                selected = true,
                onClick = remember { { catalogHomeOpenHome() } }
            )
            CatalogNavButton(
                icon = "▣",
                label = "TV ao vivo",
                selected = false,
                onClick = remember(onOpenSection) { { catalogHomeOpenLive(onOpenSection) } }
            )
            CatalogNavButton(
                icon = "▤",
                label = "Filmes",
                selected = false,
                onClick = remember(onOpenSection) { { catalogHomeOpenMovies(onOpenSection) } }
            )
            CatalogNavButton(
                icon = "▷",
                label = "Séries",
                selected = false,
                onClick = remember(onOpenSection) { { catalogHomeOpenSeries(onOpenSection) } }
            )
            CatalogNavButton(
                icon = "☷",
                label = "Trocar lista",
                selected = false,
                onClick = onChangeList
            )
            CatalogNavButton(
                icon = "⚙",
                label = "Mudar fluxo",
                selected = false,
                onClick = onChangeFormat
            )
            // Disabled and relabelled while a sync runs.
            CatalogNavButton(
                icon = "⟳",
                label = if (busy) "Sincronizando…" else "Sincronizar com o servidor",
                selected = false,
                onClick = onSync,
                enabled = !busy
            )
            // Pushes the list name and MAC to the bottom of the sidebar.
            Spacer(modifier = Modifier.weight(1f))
            HorizontalDivider(color = Border)
            Text(
                text = listName,
                color = TextMain,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "MAC: $mac",
                color = TextMuted,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(horizontal = if (isTv) 22.dp else 16.dp, vertical = 16.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Início", color = TextMuted, fontSize = 11.sp)
                    Text(
                        text = if (clientName.isBlank()) "Seja bem-vindo!" else "Seja bem-vindo, $clientName",
                        color = Orange,
                        fontSize = if (isTv) 17.sp else 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = "O que vamos assistir hoje?",
                        color = TextMain,
                        fontSize = if (isTv) 23.sp else 19.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(19.dp),
                        color = Orange,
                        strokeWidth = 2.dp
                    )
                }
            }

            // The list content lambda is remembered with every value it captures as a key, so it
            // is rebuilt only when one of them changes.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = remember(
                    banner,
                    resumeEntries,
                    recentMovies,
                    recentSeries,
                    busy,
                    isTv,
                    cardWidth,
                    onRemoveResume,
                    onSelect,
                    onOpenSection,
                    onOpenSeries
                ) {
                    {
                        catalogHomeListContent(
                            banner = banner,
                            continueWatching = resumeEntries,
                            recentMovies = recentMovies,
                            recentSeries = recentSeries,
                            loading = busy,
                            tallBanner = isTv,
                            cardWidth = cardWidth,
                            onRemoveResume = onRemoveResume,
                            onOpenChannel = onSelect,
                            onSection = onOpenSection,
                            onOpenSeries = onOpenSeries
                        )
                    }
                }
            )
        }
    }
}

// Asks the panel which playlists belong to this device and caches the result in the identity.
internal suspend fun refreshPlaylistOptions(mac: String, identity: DeviceIdentity): List<PlaylistOption> {
    // Blocking HTTP runs on the IO dispatcher. It POSTs {"mac": …} as UTF-8 JSON with a 12 s
    // connect timeout and a 15 s read timeout.
    return withContext(Dispatchers.IO) {
        val endpoint = URL(panelUrl("https://panel.iptv-service.example/api/device-config.php"))
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }

        try {
            val payload = JSONObject().apply {
                put("mac", mac)
            }
            connection.outputStream.use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode
            // A non-2xx reply is read from the error stream, or from an empty stream when there is
            // none, so its body can still carry the error code.
            val source = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: ByteArray(0).inputStream()
            }
            val responseBody = source.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val body = JSONObject(responseBody)
            // Error replies become exceptions: a blocked or inactive device gives
            // DeviceAccessException, "invalid_device" the not-registered message, and anything
            // else a message naming the HTTP code.
            if (responseCode !in 200..299) {
                val accessException = deviceAccessException(body)
                if (accessException != null) {
                    throw accessException
                }
                val message = if (body.optString("error") == "invalid_device") {
                    "Dispositivo não cadastrado ou inativo. Confira o MAC StreamNova no painel."
                } else {
                    "Não foi possível consultar as listas do painel (HTTP $responseCode)."
                }
                throw IllegalStateException(message)
            }

            // A device without playlists is not an error: the empty list is cached and returned.
            if (body.optString("status") == "no_playlist") {
                identity.saveAvailablePlaylists(emptyList())
                return@withContext emptyList()
            }
            if (body.optString("status") != "ok") {
                throw IllegalStateException("Resposta inesperada do painel ao consultar as listas.")
            }

            // A missing playlists array reads as no playlists. Each entry must be a JSON object;
            // id defaults to 0 and name to "Lista".
            val arr = body.optJSONArray("playlists")
            val playlists = if (arr == null) {
                emptyList()
            } else {
                (0 until arr.length()).map { index ->
                    val item = arr.getJSONObject(index)
                    PlaylistOption(
                        id = item.optInt("id"),
                        name = item.optString("name", "Lista")
                    )
                }
            }
            // The list is cached before it is returned, and disconnect in finally runs on every
            // exit path.
            identity.saveAvailablePlaylists(playlists)
            playlists
        } finally {
            connection.disconnect()
        }
    }
}
