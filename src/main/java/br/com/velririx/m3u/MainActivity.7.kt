package br.com.velririx.m3u

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val Panel = Color(0xFF1B1E22)
private val Border = Color(0xFF30353B)

// Pairing screen layout: a scrollable column holding the brand header and a card.
@Composable
private fun BoxWithConstraintsScope.pairingScreenContent(
    title: String,
    subtitle: String,
    code: String,
    footer: String,
    status: String,
    busy: Boolean,
    onFirst: () -> Unit,
    onSecond: () -> Unit
) {
    // 700dp threshold switches padding, centering and card width together.
    val wide = maxWidth >= 700.dp
    // Compact applies only to wide layouts shorter than 500dp. A narrow tall phone is never
    // compact, so its vertical padding stays at 28dp.
    val compact = wide && maxHeight < 500.dp
    // Scrolling keeps the card reachable when the height cannot fit the header and card.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (wide) 52.dp else 24.dp, vertical = if (compact) 10.dp else 28.dp),
        horizontalAlignment = if (wide) Alignment.CenterHorizontally else Alignment.Start
    ) {
        BrandHeader(compact, title)
        // Fraction applies after horizontal padding. At 1000dp wide: (1000 − 104) × 0.78 ≈ 699dp
        // card.
        Card(
            Modifier.fillMaxWidth(if (wide) 0.78f else 1f),
            RoundedCornerShape(18.dp),
            CardDefaults.cardColors(containerColor = Panel),
            border = BorderStroke(1.dp, Border)
        ) { pairingCardContent(compact, wide, subtitle, code, footer, status, busy, onFirst, onSecond, this) }
    }
}
