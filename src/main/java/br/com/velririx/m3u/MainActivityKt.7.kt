package br.com.velririx.m3u

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

private val Bg = Color(0xFF111315)
internal val Panel = Color(0xFF1B1E22)
internal val Border = Color(0xFF30353B)
internal val TextMain = Color(0xFFF5F6F7)

internal fun catalogHomeSectionNone() = Unit
/**
 * The strings "live", "movies" and "series" are the section ids that onSection receives, the same
 * ids the shelf headers below pass.
 */
internal fun catalogHomeOpenLive(onSection: (String) -> Unit) = onSection("live")
internal fun catalogHomeOpenMovies(onSection: (String) -> Unit) = onSection("movies")
internal fun catalogHomeOpenSeries(onSection: (String) -> Unit) = onSection("series")

// Rows of the catalog home list: promo banner, continue-watching shelf,
// recent movie and series shelves, and a placeholder when nothing is left to show.
private fun LazyListScope.catalogHomeItems(
    banner: PromoBanner?,
    continueWatching: List<ResumeEntry>,
    recentMovies: List<Channel>,
    recentSeries: List<Channel>,
    loading: Boolean,
    tallBanner: Boolean,
    cardWidth: Dp,
    onResume: (ResumeEntry) -> Unit,
    onOpenChannel: (Channel) -> Unit,
    onSection: (String) -> Unit,
    onOpenSeries: (Channel) -> Unit
) {
    if (banner != null) {
        // Fixed keys let the outer list keep each row's state when rows before it appear or
        // disappear.
        item(key = "promo-banner") {
            // The banner is 128 dp tall when tallBanner is set, otherwise 112 dp.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (tallBanner) 128.dp else 112.dp),
                shape = RoundedCornerShape(11.dp),
                color = Panel,
                border = BorderStroke(1.dp, Border)
            ) {
                // The image comes first so the title chip is drawn over it, anchored bottom-left.
                Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                AsyncImage(
                    model = banner.url,
                    contentDescription = banner.title.ifBlank { "Banner promocional VelriRix" },
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // A blank title draws no chip; the image alone fills the banner.
                if (banner.title.isNotBlank()) {
                    Text(
                        banner.title,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(8.dp)
                            .background(Bg.copy(alpha = 0.80f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        color = TextMain,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                }
            }
        }
    }
    if (continueWatching.isNotEmpty()) {
        item(key = "continue-watching") {
            // No header action is passed, so this shelf has no link to a section.
            CatalogShelf("Continuar assistindo", cardWidth, continueWatching.size, null) {
                items(
                    continueWatching,
                    key = { "continue:${it.channel.section}:${it.channel.group}:${it.channel.title}" }
                ) { entry ->
                    ResumeCard(entry, cardWidth, onResume, onOpenChannel)
                }
            }
        }
    }
    if (recentMovies.isNotEmpty()) {
        item(key = "recent-movies") {
            CatalogShelf(
                "Filmes adicionados recentemente",
                cardWidth,
                recentMovies.size,
                { onSection("movies") }
            ) {
                items(recentMovies, key = { "${it.section}:${it.group}:${it.title}" }) { channel ->
                    PosterCard(channel, cardWidth, onOpenChannel)
                }
            }
        }
    }
    if (recentSeries.isNotEmpty()) {
        item(key = "recent-series") {
            CatalogShelf(
                "Séries adicionadas recentemente",
                cardWidth,
                recentSeries.size,
                { onSection("series") }
            ) {
                // Series cards call onOpenSeries, not onOpenChannel.
                items(recentSeries, key = { "${it.section}:${it.group}:${it.title}" }) { channel ->
                    PosterCard(channel, cardWidth, onOpenSeries)
                }
            }
        }
    }
    // The placeholder ignores the banner and the continue-watching shelf, so it can appear beneath
    // them. It stays hidden while loading, so the message does not flash before the shelves
    // arrive.
    if (recentMovies.isEmpty() && recentSeries.isEmpty() && !loading) {
        item(key = "empty-home") {
            Panel(modifier = Modifier, soft = false) {
                Text("Sem capas ou nomes claros para montar a home agora. Toque em Tentar outro servidor, atualize o catálogo ou abra Filmes/Séries quando voltar.", color = MutedText, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
