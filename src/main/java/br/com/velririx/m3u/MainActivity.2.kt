package br.com.velririx.m3u

import android.database.sqlite.SQLiteDatabaseLockedException
import android.util.Base64
import androidx.compose.ui.graphics.Color
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONObject

private const val FAVORITES_GROUP = "★ Favoritos"

/**
 * The NUL byte separates group from name, and URL-safe Base64 without padding or wrapping keeps
 * the key free of '/', '+', '=' and newlines. For example, group "A" and name "B" encode the bytes
 * 41 00 42.
 */
internal fun seriesFavoriteKey(group: String, name: String): String {
    val bytes = "$group\u0000$name".toByteArray(Charsets.UTF_8)
    return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}

/**
 * Returns null when the key is not valid Base64 or has no NUL. The split is at the first NUL, so a
 * group that contains NUL is split too early.
 */
internal fun parseSeriesFavoriteKey(key: String): Pair<String, String>? {
    return runCatching {
        val bytes = Base64.decode(key, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val value = bytes.toString(Charsets.UTF_8)
        val separator = value.indexOf('\u0000')
        if (separator < 0) null else value.substring(0, separator) to value.substring(separator + 1)
    }.getOrNull()
}

internal fun displayGroupLabel(value: String): String {
    // For example, "Canais | Esportes" becomes "Esportes".
    return value
        .trim()
        .replace(Regex("""(?i)^canais?\s*(?:[|:–—-]\s*)?"""), "")
        .trim()
        .trimStart('•', '·', '|', ':', '-', '–', '—')
        .trim()
}

// Keeps retrying the query every 250 ms while the database is locked.
internal suspend fun <T> retryDatabaseLock(query: suspend () -> T): T {
    // There is no retry limit. Other exceptions propagate at once, and cancelling the coroutine
    // ends the wait in delay.
    while (true) {
        try {
            return query()
        } catch (e: SQLiteDatabaseLockedException) {
            delay(250L)
        }
    }
}

private val DIACRITICS_REGEX = Regex("\\p{Mn}+")
/**
 * The (^|[^a-z0-9]) and ([^a-z0-9]|$) guards act as word boundaries on lowercased text.
 */
private val ADULT_CATEGORY_REGEX = Regex("(^|[^a-z0-9])(adult(os|a|s)?|xxx|porn(o|os)?|erotico(s)?|18\\+)([^a-z0-9]|$)")
private val MOVIE_CATEGORY_REGEX = Regex(
    "(^|[^a-z0-9])(colecao|colecoes|filme|filmes|movie|movies|cinema|vod|lancamento(s)?|dublad[oa]s?|" +
        "legendad[oa]s?|acao|romance|comedia|drama|terror|suspense|ficcao|aventura|animacao|documentario(s)?|" +
        "familia|nacionais?|infantil|kids|classicos|guerra|faroeste|crime|thriller)([^a-z0-9]|$)"
)
private val COLLECTION_CATEGORY_REGEX = Regex("(^|[^a-z0-9])colecao(es)?([^a-z0-9]|$)")
private val SERIES_CATEGORY_REGEX = Regex(
    "(^|[^a-z0-9])(serie(s)?|temporada(s)?|novela(s)?|reality|fazenda|bbb|anime(s)?|dorama(s)?|turca(s)?|" +
        "netflix|amazon|prime video|globoplay|disney|paramount|apple( tv)?\\s?\\+?|discovery\\s?\\+?|hbo max|max|crunchyroll)([^a-z0-9]|$)"
)
private val LIVE_CATEGORY_REGEX = Regex(
    "(^|[^a-z0-9])(canal|canais|ao vivo|televis(ao|ao aberta)?|esporte(s)?|noticia(s)?|radio|abert[oa]s?|fechad[oa]s?|iptv)([^a-z0-9]|$)"
)
private val STREAM_ROUTE_REGEX = Regex("(?:^|/)(live|movie|series)(?:/|$)", RegexOption.IGNORE_CASE)

private fun normalizedCategory(value: String): String {
    // NFD splits accented letters into base letter plus mark, and the marks are then dropped, so
    // "Ação" becomes "acao". This lets the category patterns be written without accents.
    return Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(DIACRITICS_REGEX, "")
        .lowercase(Locale.ROOT)
}

internal fun isAdultCategory(group: String, title: String = ""): Boolean {
    val normalized = normalizedCategory("$group $title")
    return ADULT_CATEGORY_REGEX.containsMatchIn(normalized)
}

internal fun classifyGroup(group: String): Pair<String, Boolean> {
    val normalized = normalizedCategory(group)
    // The adult flag is set apart from the section, so any section can be marked adult.
    val adult = ADULT_CATEGORY_REGEX.containsMatchIn(normalized)
    val collection = COLLECTION_CATEGORY_REGEX.containsMatchIn(normalized)
    // Order matters: a collection is always movies, even when it also names a channel. Live words
    // are checked before movie words, and movie words before series words. Anything unmatched
    // falls back to live.
    val section = when {
        collection -> SECTION_MOVIES
        LIVE_CATEGORY_REGEX.containsMatchIn(normalized) -> SECTION_LIVE
        MOVIE_CATEGORY_REGEX.containsMatchIn(normalized) -> SECTION_MOVIES
        SERIES_CATEGORY_REGEX.containsMatchIn(normalized) -> SECTION_SERIES
        else -> SECTION_LIVE
    }
    return section to adult
}

internal fun classifyStreamRoute(url: String): String? {
    return when (STREAM_ROUTE_REGEX.find(url)?.groupValues?.get(1)?.lowercase(Locale.ROOT)) {
        "movie" -> SECTION_MOVIES
        "live" -> SECTION_LIVE
        "series" -> SECTION_SERIES
        else -> null
    }
}

private val SERIES_SXXEXX_REGEX = Regex("(?i)^(.*?)\\s*S\\s*(\\d{1,2})\\s*[-_. ]*E\\s*(\\d{1,3})(?:\\s*[-–|:._]+\\s*(.*))?$")
private val SERIES_ONEX_REGEX = Regex("(?i)^(.*?)\\s*(\\d{1,2})\\s*[x×]\\s*(\\d{1,3})(?:\\s*[-–|:._]+\\s*(.*))?$")
private val SERIES_WORD_SEASON_EPISODE_REGEX =
    Regex("(?i)^(.*?)\\s*(?:temporada|season|temp\\.?|t)\\s*(\\d{1,2})(?:ª|a|º|°)?\\s*(?:[-–|:._ ]*\\s*)(?:episódio|episode|ep\\.?|e)\\s*(\\d{1,3})(?:\\s*[-–|:._]+\\s*(.*))?$")
private val SERIES_NAME_ATTRIBUTE_REGEX = Regex("""(?i)(?:series-name|series_name|tvg-series)\s*=\s*["']([^"']+)["']""")
private val SERIES_SEASON_ATTRIBUTE_REGEX = Regex("""(?i)(?:season|season-number|season_number)\s*=\s*["']?(\d{1,2})""")
private val SERIES_EPISODE_ATTRIBUTE_REGEX = Regex("""(?i)(?:episode|episode-number|episode_number|ep-num)\s*=\s*["']?(\d{1,3})""")
private val SERIES_TRAILING_SEPARATOR_REGEX = Regex("[\\s._:|–-]+$")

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

internal fun parseSeriesInfo(title: String, group: String, extinf: String = ""): SeriesInfo {
    val markerInfo = parseSeriesMarker(title)
    val groupInfo = parseSeriesMarker(group)
    val seriesNameFromAttributes = SERIES_NAME_ATTRIBUTE_REGEX
        .find(extinf)
        ?.groupValues
        ?.get(1)
        ?.trim()
        ?.takeIf { it.isNotBlank() }
    // Precedence is EXTINF attributes first, then the title marker, then the group marker. Season
    // and episode end at 0 when none is found.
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

private const val SECTION_LIVE = "live"
private const val SECTION_SERIES = "series"
private const val SECTION_MOVIES = "movies"
private const val SECTION_ADULT = "adult"

internal fun sectionLabel(section: String): String = when (section) {
    SECTION_LIVE -> "TV ao Vivo"
    SECTION_SERIES -> "Séries"
    SECTION_MOVIES -> "Filmes"
    else -> "Adultos"
}

private val Bg = Color(0xFF111315)
internal val Panel = Color(0xFF1B1E22)
internal val Border = Color(0xFF30353B)
internal val Orange = Color(0xFFFF861A)
internal val TextMain = Color(0xFFF5F6F7)
internal val TextMuted = Color(0xFFA3ABB5)

private fun deviceAccessException(data: JSONObject): DeviceAccessException? {
    // Only digits are kept from the support phone.
    val phone = data.optString("support_phone", "").filter(Char::isDigit)
    return when (data.optString("error")) {
        "device_blocked" -> DeviceAccessException("Acesso bloqueado", phone, "Seu plano está bloqueado. Entre em contato com o suporte.")
        "device_inactive" -> DeviceAccessException("Acesso inativo", phone, "Seu plano está inativo. Entre em contato com o suporte.")
        else -> null
    }
}

internal fun clientNameFromConfig(data: JSONObject): String {
    val direct = data.optString("client_name").trim()
        .ifBlank { data.optString("clientName").trim() }
    if (direct.isNotBlank()) return direct
    val clientName = data.optJSONObject("client")?.optString("name")?.trim()
    // A client object always wins, even with no name, since optString gives "" and not null.
    if (clientName != null) return clientName
    return data.optJSONObject("device")?.optString("client_name")?.trim().orEmpty()
}

/**
 * 256 MiB is 268,435,456 bytes.
 */
private const val MAX_PLAYLIST_BYTES = 256L * 1024L * 1024L
private const val MAX_PLAYLIST_LINE_CHARS = 16 * 1024
private const val MAX_PLAYLIST_CHANNELS = 500_000
