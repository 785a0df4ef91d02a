package br.com.velririx.m3u

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.Locale

private val Panel = Color(0xFF1B1E22)
private val Border = Color(0xFF30353B)
private val Orange = Color(0xFFFF861A)
private val TextMain = Color(0xFFF5F6F7)
private val TextMuted = Color(0xFFA3ABB5)

/**
 * Home and browsing screen for one loaded list. It shows either the home layout, global search, or
 * one section with a group sidebar and paged rows, plus the playlist, format and PIN dialogs.
 */
@Composable
private fun HomeScreen(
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
    // Resume entries, favorites and the saveable section state are all keyed on this value, so
    // switching playlists resets them. The name is used only when no playlist id is selected.
    val playlistKey = list.selectedPlaylistId?.toString() ?: list.name

    // The first value is read during composition so the row isn't empty on the first frame. Later
    // changes of resumeRevision reread it on the IO dispatcher.
    var resumeEntries by remember(playlistKey) { mutableStateOf(identity.resumeEntries(playlistKey)) }
    LaunchedEffect(playlistKey, resumeRevision) {
        resumeEntries = withContext(Dispatchers.IO) {
            identity.resumeEntries(playlistKey)
        }
    }

    var section by rememberSaveable(playlistKey) { mutableStateOf<String?>(null) }
    var group by rememberSaveable(playlistKey, section) { mutableStateOf("Todos") }
    // This uses plain remember, so the unlock ends on a playlist change and is not restored after
    // the state is recreated.
    var adultUnlocked by remember(playlistKey) { mutableStateOf(false) }
    var pendingAdultGroup by remember { mutableStateOf<String?>(null) }
    var showPinDialog by remember { mutableStateOf(false) }
    var showPlaylistDialog by remember { mutableStateOf(false) }
    var searchMode by rememberSaveable { mutableStateOf(false) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var sectionSearchQuery by rememberSaveable(playlistKey, section) { mutableStateOf("") }
    // Both favorite sets start empty for each playlist and section, and the effect below fills the
    // one that matches the section.
    var favoriteUrls by remember(playlistKey, section) { mutableStateOf<Set<String>>(emptySet()) }
    var favoriteSeriesKeys by remember(playlistKey, section) { mutableStateOf<Set<String>>(emptySet()) }
    val searchResults = remember(list.revision) { mutableStateListOf<Channel>() }
    var searchTotal by remember(list.revision) { mutableIntStateOf(0) }
    var pinInput by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf("") }

    val groups = section?.let { currentSection ->
        list.groups[currentSection].orEmpty()
            .filter { it != "★ Favoritos" }
            .sortedBy { normalizedCategory(displayGroupLabel(it)) }
    } ?: emptyList()
    val favoritesOnly = group == "★ Favoritos"
    val filter = if (group != "Todos" && !favoritesOnly) group else null

    // visible is keyed on exactly the same values as the first-page effect below, so a new, empty
    // list exists before that effect even runs. Toggling a favorite changes favoriteUrls, which
    // recreates this list and reloads from offset 0.
    val visible = remember(list.revision, section, group, adultUnlocked, favoriteUrls, sectionSearchQuery) {
        mutableStateListOf<Channel>()
    }
    // total is reassigned by the first-page effect on every reload, including changes that aren't
    // keys here.
    var total by remember(list.revision, section, group) { mutableIntStateOf(0) }
    // A non-series section starts as loading so the paging collector can't fetch page two before
    // the first page and its total exist. Series content is loaded by SeriesBrowser, so it starts
    // and stays false.
    val loading = remember(list.revision, section, group, adultUnlocked) {
        mutableStateOf(section != null && section != "series")
    }
    val listState = rememberLazyListState()
    val mutex = remember(list.revision, section, group, adultUnlocked) { Mutex() }

    val configuration = LocalConfiguration.current
    // Thresholds are in dp. For example, an 800×360 landscape phone is short landscape and
    // compact, and it is also a wide home because its width is at least 720.
    val shortLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
        configuration.screenHeightDp < 520
    val isTv = (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    val compact = configuration.screenWidthDp < 520 || shortLandscape
    val wideHome = isTv || configuration.screenWidthDp >= 720
    val hasContents = list.channelCount > 0

    val recentMovies = remember(list.revision) { mutableStateListOf<Channel>() }
    val recentSeries = remember(list.revision) { mutableStateListOf<SeriesEntry>() }
    var showFormatDialog by remember { mutableStateOf(false) }
    var selectedSeries by remember { mutableStateOf<SeriesEntry?>(null) }
    var seriesOpenRequest by remember { mutableIntStateOf(0) }

    // Series favorites are keyed by series key and other sections by channel URL, so each goes
    // into its own set.
    LaunchedEffect(playlistKey, section) {
        val currentSection = section ?: return@LaunchedEffect
        val saved = withContext(Dispatchers.IO) {
            identity.favoriteKeys(playlistKey, currentSection)
        }
        if (currentSection == "series") {
            favoriteSeriesKeys = saved
        } else {
            favoriteUrls = saved
        }
    }

    // Both rows are replaced only after both loads return. An empty list clears them without
    // querying.
    LaunchedEffect(list.revision) {
        if (!hasContents) {
            recentMovies.clear()
            recentSeries.clear()
            return@LaunchedEffect
        }
        val freshMovies = retryDatabaseLock { identity.recentMovies() }
        val freshSeries = retryDatabaseLock { identity.recentSeries() }
        recentMovies.clear()
        recentMovies.addAll(freshMovies)
        recentSeries.clear()
        recentSeries.addAll(freshSeries)
    }

    // Back closes search first, then leaves the section. When neither is active the handler is
    // off, so back reaches the system.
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

    // The index returns to 0 whenever the banner list changes, so it can't point past a shorter
    // list.
    var bannerIndex by remember(banners) { mutableIntStateOf(0) }
    // Rotation runs only on the home view without search and with at least two banners. The
    // interval is in seconds. For example, 8 gives 8000 ms, and with 3 banners the index cycles 0,
    // 1, 2, 0.
    LaunchedEffect(banners, bannerIntervalSeconds, section, searchMode) {
        if (section != null || searchMode || banners.size <= 1) return@LaunchedEffect
        while (true) {
            // Multiplying by a Long keeps the milliseconds from overflowing Int.
            delay(bannerIntervalSeconds * 1000L)
            bannerIndex = (bannerIndex + 1) % banners.size
        }
    }
    val banner = banners.getOrNull(bannerIndex)

    // Old results are cleared at once. Each keystroke restarts this effect, so the 250 ms delay
    // acts as a debounce and only the last query reaches the database.
    LaunchedEffect(list.revision, searchMode, searchQuery) {
        searchResults.clear()
        searchTotal = 0
        val query = searchQuery.trim()
        // The 2-character minimum counts the trimmed query and matches the hint shown under the
        // field.
        if (!searchMode || query.length < 2) return@LaunchedEffect
        delay(250)
        val result = retryDatabaseLock { identity.search(query) }
        // first is the total match count shown in the header, and second holds the rows actually
        // listed.
        searchTotal = result.first
        searchResults.addAll(result.second)
    }

    // Loads the first page of a non-series section. The count runs before the rows so total is set
    // when the paging check first compares against it. The finally block clears loading even when
    // a key change cancels this effect mid-load.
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
                identity.countSectionChannels(currentSection, filter, favoritesOnly, sectionSearchQuery, favoriteUrls, adultUnlocked)
            }
            visible.addAll(retryDatabaseLock {
                identity.loadSectionChannels(currentSection, filter, favoritesOnly, sectionSearchQuery, favoriteUrls, adultUnlocked, 0)
            })
            // Scrolling to the top makes the paging collector start from the new first page
            // instead of the old scroll position.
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
                // The mutex is recreated with the same keys as loading, so a page load is tied to
                // one filter set. Setting loading here also stops the first-page effect and this
                // collector from loading at once.
                mutex.withLock {
                    loading.value = true
                    try {
                        visible.addAll(retryDatabaseLock {
                            identity.loadSectionChannels(currentSection, filter, favoritesOnly, sectionSearchQuery, favoriteUrls, adultUnlocked, visible.size)
                        })
                    } finally {
                        loading.value = false
                    }
                }
            }
    }

    // The set is updated first so the star changes at once, then the change is stored. Outside a
    // section this does nothing.
    fun toggleSeriesFavorite(entry: SeriesEntry) {
        val currentSection = section ?: return
        val favorite = entry.key !in favoriteSeriesKeys
        favoriteSeriesKeys = if (favorite) favoriteSeriesKeys + entry.key else favoriteSeriesKeys - entry.key
        identity.setFavoriteSeries(playlistKey, currentSection, entry, favorite)
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(
                horizontal = if (compact) 14.dp else 22.dp,
                vertical = if (shortLandscape) 6.dp else 16.dp,
            ),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            if (!wideHome) {
                IconButton(
                    onClick = { showFormatDialog = true },
                    modifier = Modifier.semantics { contentDescription = "Formato de transmissão" },
                ) { Text("⚙", color = TextMain) }
            }
            // On wide homes, CatalogHomeContent provides its own search, format and sync actions,
            // so these header icons are hidden there.
            if (section == null && !searchMode && !wideHome) {
                IconButton(
                    onClick = { searchMode = true },
                    modifier = Modifier.semantics { contentDescription = "Pesquisar" },
                    enabled = hasContents,
                ) { Text("⌕", color = TextMain) }
            }
            if (!(section == null && wideHome)) {
                IconButton(
                    onClick = onSync,
                    modifier = Modifier.semantics { contentDescription = "Sincronizar" },
                    enabled = !busy,
                ) {
                    if (busy) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Orange, strokeWidth = 2.dp)
                    } else {
                        Text("⟳", color = TextMain)
                    }
                }
            }
        }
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
                if (searchQuery.trim().length < 2) {
                    Text("Digite ao menos 2 caracteres para pesquisar.", Modifier.padding(top = 12.dp), color = TextMuted)
                } else {
                    Text("$searchTotal resultados", Modifier.padding(vertical = 10.dp), color = TextMuted)
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(searchResults) { channel ->
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable { onSelect(channel) },
                            shape = RoundedCornerShape(9.dp),
                            color = Panel,
                        ) {
                            Text(
                                channel.name,
                                Modifier.padding(12.dp),
                                color = TextMain,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            } else if (wideHome) {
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
                        identity.removeResumeEntry(playlistKey, entry)
                        // The entry is dropped locally too, so the row updates without waiting for
                        // resumeRevision to change.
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
                        // The counter changes on every request, even when the same series is
                        // chosen again.
                        seriesOpenRequest++
                    },
                    { onRefreshPlaylistOptions { showPlaylistDialog = true } },
                    onSync,
                    { showFormatDialog = true },
                    onSelect,
                )
            } else {
                val sections = listOf(
                    "live" to ("▣" to "TV ao vivo"),
                    "movies" to ("▶" to "Filmes"),
                    "series" to ("▤" to "Séries"),
                )
                // The full logo-and-tiles home is used unless the screen is short landscape or TV
                // and a banner is available. In that case the split layout with the banner is used
                // instead.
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
                        // The bundled logo is used when no reseller logo URL is set.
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
                    // Compact screens split the width evenly among the three tiles. Otherwise the
                    // 190 dp tiles scroll horizontally.
                    if (compact) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            sections.forEach { (key, tile) ->
                                Surface(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(if (shortLandscape) 70.dp else 88.dp)
                                        .clickable(enabled = hasContents) {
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
                    Spacer(Modifier.weight(1f))
                } else {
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
                            // The enclosing if was false, so banner is non-null here. This split
                            // layout is used only on short landscape or TV screens that have a
                            // banner.
                            AsyncImage(
                                model = banner.imageUrl,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = if (isTv) ContentScale.Crop else ContentScale.Fit,
                            )
                        }
                    }
                }
            }
        } else {
            Row(Modifier.padding(top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // This branch runs only when section is non-null. The !! is needed because a
                // delegated var can't be smart-cast.
                Text(sectionLabel(section!!), color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Row(Modifier.fillMaxSize()) {
                val sidebarWidth = if (compact) 112.dp else 240.dp
                Column(
                    Modifier
                        .width(sidebarWidth)
                        .fillMaxHeight()
                        .background(Panel, RoundedCornerShape(12.dp))
                        .verticalScroll(rememberScrollState())
                        .padding(8.dp),
                ) {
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
                                // filter can be null here, in which case a correct PIN unlocks
                                // without changing the group.
                                pendingAdultGroup = filter
                                pinInput = ""
                                pinError = ""
                                showPinDialog = true
                            },
                            ::toggleSeriesFavorite,
                            onSelect,
                        )
                    } else {
                        // total is the full count, which may be higher than the rows loaded so
                        // far.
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
                                            channel.name,
                                            Modifier.weight(1f),
                                            color = TextMain,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        // Updating favoriteUrls changes a key of the list effects,
                                        // so the list reloads from the first page and scrolls to
                                        // the top. The stored flag is the new state, !favorite.
                                        IconButton(onClick = {
                                            val currentSection = section ?: return@IconButton
                                            favoriteUrls = if (favorite) favoriteUrls - channel.url else favoriteUrls + channel.url
                                            identity.setFavoriteChannel(playlistKey, currentSection, channel, !favorite)
                                        }) { Text(if (favorite) "★" else "☆", color = Orange) }
                                    }
                                }
                            }
                            // The spinner row shows while a page loads, and the empty message
                            // appears only after loading has finished.
                            if (loading.value) {
                                item {
                                    CircularProgressIndicator(Modifier.size(18.dp), color = Orange, strokeWidth = 2.dp)
                                }
                            } else if (visible.isEmpty()) {
                                item {
                                    // An empty locked adult group offers unlocking instead of an
                                    // empty message.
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

    if (showPlaylistDialog) {
        AlertDialog(
            onDismissRequest = { showPlaylistDialog = false },
            confirmButton = {
                TextButton(onClick = { showPlaylistDialog = false }) { Text("Fechar", color = Orange) }
            },
            title = { Text("Listas") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The dialog is already open, so the refresh passes a callback that does
                    // nothing.
                    TextButton(onClick = { onRefreshPlaylistOptions {} }, enabled = !busy) {
                        Text("Atualizar listas", color = Orange)
                    }
                    list.playlists.forEach { playlist ->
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
