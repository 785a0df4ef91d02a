package br.com.velririx.m3u

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay

private val Bg = Color(0xFF111315)
private val Orange = Color(0xFFFF861A)
private val TextMain = Color(0xFFF5F6F7)
@Composable
private fun LoadingScreen(resellerLogoUrl: String) {
    var dotCount by remember { mutableIntStateOf(1) }
    // Cycles the trailing dots of the loading text through 1, 2 and 3.
    LaunchedEffect(Unit) {
        // The first wait keeps the initial single dot on screen for 450 ms before the cycle
        // begins.
        delay(450)
        // The loop never ends on its own; it is cancelled when this screen leaves composition,
        // because LaunchedEffect(Unit) starts it only once.
        while (true) {
            // The modulo keeps the count in 1..3 and wraps after three: 1 -> 2, 2 -> 3, 3 -> (3 %
            // 3) + 1 = 1.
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
            // An empty or whitespace-only URL falls back to the bundled logo. Both branches use
            // the same 220x150 box, so the layout does not change with the branch.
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
private fun PairingScreen(
    identity: DeviceIdentity,
    busy: Boolean,
    accessHeading: String,
    accessMessage: String,
    supportPhone: String,
    resellerLogoUrl: String = "",
    onRefreshIdentity: () -> Unit,
    onSync: () -> Unit
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // This BoxWithConstraints scope is passed along, so the content receives the measured
        // constraints.
        pairingScreenContent(resellerLogoUrl, accessMessage, accessHeading, supportPhone, identity.id, busy, onSync, onRefreshIdentity, this)
    }
}
