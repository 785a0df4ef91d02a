/*
 * Holds fixed composable content for MainActivity's screen: button labels, dialog titles, glyph
 * and drawn icons, a search placeholder and lazy-list items for loading and empty states. Because
 * each lambda is a property of an object, it is built when the object is first used and handed out
 * as the same instance on every read. The receiver type sets where an entry can go: RowScope
 * entries fit button content slots, LazyItemScope entries are lazy list items, and plain entries
 * fill slots such as titles, placeholders and icons. Every property is a var, so callers get
 * whatever value is assigned at the moment they read it.
 */
package br.com.velririx.m3u

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static composable lambdas used by MainActivity, each created once.
internal object ComposableSingletonsMainActivityKt {

    /**
     * Each lambda is built once and reused, and every entry is its own instance, even entries
     * whose bodies are identical.
     */
    internal var okButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                "OK",
                color = Orange
            )
        }

    /**
     * No color is given, so the text takes the content color supplied by the button around it.
     */
    internal var newIdButtonLabel: @Composable RowScope.() -> Unit = {
            Text("Novo ID")
        }

    internal var copyMacButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Copiar MAC",
                color = TextMain,
                fontWeight = FontWeight.SemiBold
            )
        }

    /**
     * The color is set to white, so the label stays white whatever content color the enclosing
     * button provides.
     */
    internal var whatsAppMacButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Enviar MAC via WhatsApp",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }

    /**
     * Same spinner settings as channelsLoadingItem, but it is a separate instance, so changing one
     * leaves the other unchanged.
     */
    internal var seriesLoadingItem: @Composable LazyItemScope.() -> Unit = {
            CircularProgressIndicator(
                modifier = Modifier.padding(16.dp),
                color = Orange,
                strokeWidth = 2.dp
            )
        }

    /**
     * A single character at 20sp serves as the icon instead of an image resource.
     */
    internal var settingsIcon: @Composable () -> Unit = {
            Text(
                "\u2699",
                color = Orange,
                fontSize = 20.sp
            )
        }

    /**
     * The icon is drawn by hand: a ring and a handle, both stroked 2.4dp wide in Orange.
     */
    internal var magnifierIcon: @Composable () -> Unit = {
            Canvas(modifier = Modifier.size(21.dp)) {
                // The radius scales from the shorter side, so on the 21dp square it is about
                // 6.72dp.
                val radius = size.minDimension * 0.32f
                // The center sits up and to the left, at about (8.82dp, 8.4dp), which leaves the
                // lower right corner free for the handle.
                val center = Offset(size.width * 0.42f, size.height * 0.40f)
                drawCircle(
                    color = Orange,
                    radius = radius,
                    center = center,
                    style = Stroke(width = 2.4.dp.toPx())
                )
                // This start point is about 6.98dp from the center, inside the ring's 1.2dp
                // half-stroke beyond its 6.72dp radius, so the handle touches the ring's outline.
                val start = Offset(size.width * 0.65f, size.height * 0.64f)
                // Stopping at 0.92 leaves room for the round cap, which extends 1.2dp further, to
                // about 20.5dp, still inside the 21dp canvas.
                val end = Offset(size.width * 0.92f, size.height * 0.91f)
                drawLine(
                    color = Orange,
                    start = start,
                    end = end,
                    strokeWidth = 2.4.dp.toPx(),
                    cap = StrokeCap.Round
                )
            }
        }

    internal var searchPlaceholder: @Composable () -> Unit = {
            Text("Pesquisar canais, filmes e séries")
        }

    /**
     * Its text matches the two dialog close labels, yet it is a separate instance, so editing one
     * does not change the others.
     */
    internal var searchCloseButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Fechar",
                color = Orange
            )
        }

    /**
     * With one line and an ellipsis, a narrow button truncates the label instead of wrapping it.
     */
    internal var backToFoldersButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "‹ Voltar às pastas",
                color = Orange,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

    /**
     * Same size and color as settingsIcon, so the two glyph icons line up.
     */
    internal var searchGlyphIcon: @Composable () -> Unit = {
            Text(
                "⌕",
                color = Orange,
                fontSize = 20.sp
            )
        }

    internal var channelsLoadingItem: @Composable LazyItemScope.() -> Unit = {
            CircularProgressIndicator(
                modifier = Modifier.padding(16.dp),
                color = Orange,
                strokeWidth = 2.dp
            )
        }

    internal var playlistDialogCloseButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Fechar",
                color = Orange
            )
        }

    internal var playlistDialogTitle: @Composable () -> Unit = {
            Text("Trocar servidor / lista")
        }

    internal var formatDialogCloseButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Fechar",
                color = Orange
            )
        }

    internal var formatDialogTitle: @Composable () -> Unit = {
            Text("Mudar fluxo")
        }

    internal var unlockButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Desbloquear",
                color = Orange
            )
        }

    /**
     * The muted color separates this label from the Orange unlock label.
     */
    internal var cancelButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancelar",
                color = TextMuted
            )
        }

    internal var adultLockTitle: @Composable () -> Unit = {
            Text("Conteúdo adulto protegido")
        }

    internal var passwordLabel: @Composable () -> Unit = {
            Text("Senha")
        }

    /**
     * This empty-state row goes inside the list as an item and gets 20dp of padding above and
     * below.
     */
    internal var noPlaylistItem: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "Cadastre uma lista no painel para começar.",
                color = TextMuted,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 20.dp)
            )
        }

    internal var seeAllButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Ver todos  ›",
                color = Orange,
                fontSize = 10.sp
            )
        }

    /**
     * Shares the 9sp size and single-line limit with deleteButtonLabel.
     */
    internal var resumeButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                "▶ Retomar",
                color = Orange,
                maxLines = 1,
                fontSize = 9.sp
            )
        }

    internal var deleteButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Excluir",
                color = TextMuted,
                maxLines = 1,
                fontSize = 9.sp
            )
        }

    internal var backButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                "‹  Voltar",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp
            )
        }
}
