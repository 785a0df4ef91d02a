package br.com.velririx.m3u

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static composable lambdas used by MainActivity, each created once under a fixed key.
internal object ComposableSingletonsMainActivityKt {

    /**
     * Each lambda is built once and reused. The first argument is its fixed key, and every entry
     * here has a different key, even entries whose bodies are identical.
     */
    internal var `lambda$1399972111`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1399972111, false) @Composable { it: RowScope ->
            Text(
                "OK",
                color = Orange
            )
        } as Function3<RowScope, Composer, Int, Unit>

    internal var `lambda$688051792`: @Composable RowScope.() -> Unit = {
            Text("Novo ID")
        }

    internal var `lambda$_802890908`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-802890908, false) @Composable { it: RowScope ->
            Text(
                "Copiar MAC",
                color = TextMain,
                fontWeight = FontWeight.SemiBold
            )
        } as Function3<RowScope, Composer, Int, Unit>

    internal var `lambda$_187543966`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-187543966, false) @Composable { it: RowScope ->
            Text(
                "Enviar MAC via WhatsApp",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Spinner shown as an item inside a lazy list, padded 16dp so it does not sit against the list
     * edges.
     */
    internal var `lambda$_1816255327`: @Composable LazyItemScope.() -> Unit = {
            CircularProgressIndicator(
                modifier = Modifier.padding(16.dp),
                color = Orange,
                strokeWidth = 2.dp
            )
        }

    internal var `lambda$154530932`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(154530932, false) @Composable {
            // Uses the same 20.sp size and Orange color as the "⌕" glyph, so the two glyph icons
            // render at matching size.
            Text(
                "\u2699",
                color = Orange,
                fontSize = 20.sp
            )
        } as Function2<Composer, Int, Unit>

    internal var `lambda$_1462215907`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1462215907, false) @Composable {
            // Draws a magnifier in a 21dp box as a stroked ring plus a round-capped handle. Every
            // position is a fraction of the box size, so the icon scales if the size changes.
            Canvas(modifier = Modifier.size(21.dp)) {
                // Taking the radius from minDimension keeps the ring circular even in a non-square
                // box. At 21dp the radius is 6.72dp and the centre is (8.82dp, 8.4dp). With half
                // the 2.4dp stroke added, the ring's top edge sits near 0.5dp and stays inside the
                // box.
                val radius = size.minDimension * 0.32f
                val center = Offset(size.width * 0.42f, size.height * 0.40f)
                drawCircle(
                    color = Orange,
                    radius = radius,
                    center = center,
                    style = Stroke(width = 2.4.dp.toPx())
                )
                // The handle runs from (13.65dp, 13.44dp) to (19.32dp, 19.11dp), an exact 45°
                // diagonal. Its start is about 6.98dp from the ring centre, inside the ring's
                // stroke band of 6.72dp ± 1.2dp, so handle and ring join without a gap.
                val start = Offset(size.width * 0.65f, size.height * 0.64f)
                val end = Offset(size.width * 0.92f, size.height * 0.91f)
                // The round cap extends each end by half the stroke width (1.2dp), which puts the
                // far end near 20.5dp, still within the 21dp canvas.
                drawLine(
                    color = Orange,
                    start = start,
                    end = end,
                    strokeWidth = 2.4.dp.toPx(),
                    cap = StrokeCap.Round
                )
            }
        } as Function2<Composer, Int, Unit>

    internal var `lambda$1127707302`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1127707302, false) @Composable {
            Text("Pesquisar canais, filmes e séries")
        } as Function2<Composer, Int, Unit>

    /**
     * One of three identical "Fechar" buttons, each kept as its own instance with its own key.
     * Editing one leaves the others unchanged.
     */
    internal var `lambda$_1642667549`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1642667549, false) @Composable { it: RowScope ->
            Text(
                "Fechar",
                color = Orange
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * A single line with Ellipsis truncates the label in a narrow row instead of letting it wrap.
     */
    internal var `lambda$_1200936600`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1200936600, false) @Composable { it: RowScope ->
            Text(
                text = "‹ Voltar às pastas",
                color = Orange,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        } as Function3<RowScope, Composer, Int, Unit>

    internal var `lambda$272512214`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(272512214, false) @Composable {
            Text(
                "⌕",
                color = Orange,
                fontSize = 20.sp
            )
        } as Function2<Composer, Int, Unit>

    /**
     * Same spinner settings as the other lazy-list spinner, but a separate instance under its own
     * key, so a style change has to be made in both.
     */
    internal var `lambda$1056748995`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1056748995, false) @Composable { it: LazyItemScope ->
            CircularProgressIndicator(
                modifier = Modifier.padding(16.dp),
                color = Orange,
                strokeWidth = 2.dp
            )
        } as Function3<LazyItemScope, Composer, Int, Unit>

    internal var `lambda$_946499535`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-946499535, false) @Composable { it: RowScope ->
            Text(
                "Fechar",
                color = Orange
            )
        } as Function3<RowScope, Composer, Int, Unit>

    internal var `lambda$1288069368`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1288069368, false) @Composable {
            Text("Trocar servidor / lista")
        } as Function2<Composer, Int, Unit>

    internal var `lambda$_1573606310`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1573606310, false) @Composable { it: RowScope ->
            Text(
                "Fechar",
                color = Orange
            )
        } as Function3<RowScope, Composer, Int, Unit>

    internal var `lambda$_1636538527`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1636538527, false) @Composable {
            Text("Mudar fluxo")
        } as Function2<Composer, Int, Unit>

    internal var `lambda$_811724999`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-811724999, false) @Composable { it: RowScope ->
            Text(
                "Desbloquear",
                color = Orange
            )
        } as Function3<RowScope, Composer, Int, Unit>

    internal var `lambda$_565917125`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-565917125, false) @Composable { it: RowScope ->
            Text(
                text = "Cancelar",
                color = TextMuted
            )
        } as Function3<RowScope, Composer, Int, Unit>

    internal var `lambda$_874657216`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-874657216, false) @Composable {
            Text("Conteúdo adulto protegido")
        } as Function2<Composer, Int, Unit>

    internal var `lambda$_38689199`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-38689199, false) @Composable {
            Text("Senha")
        } as Function2<Composer, Int, Unit>

    internal var `lambda$_781236440`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-781236440, false) @Composable { it: LazyItemScope ->
            Text(
                text = "Cadastre uma lista no painel para começar.",
                color = TextMuted,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 20.dp)
            )
        } as Function3<LazyItemScope, Composer, Int, Unit>

    internal var `lambda$_852279212`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-852279212, false) @Composable { it: RowScope ->
            Text(
                "Ver todos  ›",
                color = Orange,
                fontSize = 10.sp
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Uses 9.sp on a single line, the same size and line limit as the "Excluir" label, so the two
     * small actions match.
     */
    internal var `lambda$149047342`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(149047342, false) @Composable { it: RowScope ->
            Text(
                "▶ Retomar",
                color = Orange,
                maxLines = 1,
                fontSize = 9.sp
            )
        } as Function3<RowScope, Composer, Int, Unit>

    internal var `lambda$_612800169`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-612800169, false) @Composable { it: RowScope ->
            Text(
                "Excluir",
                color = TextMuted,
                maxLines = 1,
                fontSize = 9.sp
            )
        } as Function3<RowScope, Composer, Int, Unit>

    internal var `lambda$_554246307`: @Composable RowScope.() -> Unit = {
            Text(
                "‹  Voltar",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp
            )
        }
}
