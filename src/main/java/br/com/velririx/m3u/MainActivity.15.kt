package br.com.velririx.m3u

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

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
    onSettings: () -> Unit,
    onSelect: (Channel) -> Unit
) {
    // TV layouts get a wider sidebar and cards. cardWidth is used only by the list content and as
    // one of its remember keys.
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
                // A blank or whitespace-only URL falls back to the bundled logo instead of
                // attempting a load.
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
            // Remembered with no keys because catalogHomeOpenHome takes no arguments, so the same
            // lambda stays valid across recompositions.
            CatalogNavButton(
                icon = "⌂",
                label = "Início",
                selected = true,
                onClick = remember { { catalogHomeOpenHome() } }
            )
            // Keyed on onOpenSection so that a new callback from the caller replaces the one
            // captured earlier. The next two buttons follow the same rule.
            CatalogNavButton(
                icon = "▣",
                label = "TV ao vivo",
                selected = false,
                onClick = remember(onOpenSection) { { catalogHomeOpenLiveTv(onOpenSection) } }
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
                onClick = remember(onOpenSection) { { catalogHomeOpenSeriesSection(onOpenSection) } }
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
                onClick = onSettings
            )
            // While busy the label changes and the button is disabled, so onSync cannot be
            // triggered again until busy returns to false.
            CatalogNavButton(
                icon = "⟳",
                label = if (busy) "Sincronizando…" else "Sincronizar com o servidor",
                selected = false,
                onClick = onSync,
                enabled = !busy
            )
            // The weighted spacer takes all free height, pushing the divider, list name and MAC to
            // the bottom of the sidebar.
            Spacer(modifier = Modifier.weight(1f))
            HorizontalDivider(color = Border)
            // One line with ellipsis, so long list names or MAC strings cannot make the sidebar
            // grow taller.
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

        // Weight 1f gives the main column all the width left beside the fixed-width sidebar.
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
                // This column takes the remaining row width, so the progress indicator, when
                // shown, stays pinned at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Início", color = TextMuted, fontSize = 11.sp)
                    // With a blank client name the greeting drops the comma and the name rather
                    // than ending in a dangling comma.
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

            // The list content lambda is remembered and keyed on every value it reads, so it is
            // rebuilt only when one of them changes. Any new argument passed to
            // catalogHomeListContent must also be added to these keys, or the list keeps showing
            // the old value.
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
                        // Passing this hands the LazyListScope receiver over, so the items are
                        // declared inside this LazyColumn.
                        catalogHomeListContent(
                            banner = banner,
                            resumeEntries = resumeEntries,
                            recentMovies = recentMovies,
                            recentSeries = recentSeries,
                            busy = busy,
                            isTv = isTv,
                            cardWidth = cardWidth,
                            onRemoveResume = onRemoveResume,
                            onSelect = onSelect,
                            onOpenSection = onOpenSection,
                            onOpenSeries = onOpenSeries,
                            scope = this
                        )
                    }
                }
            )
        }
    }
}

val Border = Color(0xFF30353B)
val Orange = Color(0xFFFF861A)
private val Bg = Color(0xFF111315)
val TextMain = Color(0xFFF5F6F7)
val TextMuted = Color(0xFFA3ABB5)
