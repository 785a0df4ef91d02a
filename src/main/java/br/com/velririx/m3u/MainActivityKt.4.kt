@file:JvmName("MainActivityKt")

package br.com.velririx.m3u

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder

// Colour constants and the composables that build the pairing screen's buttons
// and the MAC contact actions.

private val Orange = Color(0xFFFF861A)
private val TextMuted = Color(0xFFA3ABB5)

@Composable
private fun RowScope.PairingScreenSpinnerOrText(loading: Boolean) {
    if (loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.Black,
            strokeWidth = 2.dp,
        )
    } else {
        Text("⟳", color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    // The two leading spaces separate the label from the spinner or glyph, since the row adds no
    // spacing.
    Text(
        if (loading) "  Verificando painel…" else "  Recarregar",
        color = Color.Black,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun RowScope.PairingScreenConnectText(loading: Boolean) {
    Text(
        if (loading) "Conectando…" else "Carregar lista",
        color = Color.Black,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Gives the glyph-only retry control a spoken label; "⟳" alone reads poorly in accessibility
 * services.
 */
private fun SemanticsPropertyReceiver.pairingScreenRetrySemantics() {
    contentDescription = "Tentar sincronizar novamente"
}

@Composable
private fun PairingScreenProgressOrIcon(loading: Boolean) {
    if (loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Orange,
            strokeWidth = 2.dp,
        )
    } else {
        Text("⟳", color = Orange, fontSize = 26.sp)
    }
}

@Composable
private fun MacContactActions(mac: String, supportPhone: String?) {
    val context = LocalContext.current
    // Only the digits of the configured support number are used for the WhatsApp link.
    val digits = supportPhone.orEmpty().filter { it.isDigit() }
    val message = "O APLICATIVO VELRIRIX PLAYER FOI INSTALADO COM SUCESSO, MAC DO APP É O $mac, POR GENTILEZA CARREGUE MINHA PLAYLIST."

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(
            onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("MAC VelriRix", mac))
                Toast.makeText(context, "MAC copiado.", Toast.LENGTH_SHORT).show()
            },
            enabled = mac.isNotBlank(),
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
        ) {
            Text("Copiar MAC")
        }

        Button(
            onClick = {
                val encoded = URLEncoder.encode(message, "UTF-8")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits?text=$encoded"))
                try {
                    context.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(context, "Não foi possível abrir o WhatsApp neste aparelho.", Toast.LENGTH_LONG).show()
                }
            },
            enabled = mac.isNotBlank() && digits.length in 8..15,
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF20C46B),
                disabledContainerColor = Color(0xFF344039),
            ),
        ) {
            Text("WhatsApp")
        }
    }

    if (digits.length !in 8..15) {
        Text(
            "O número do suporte ainda não está configurado no painel.",
            color = TextMuted,
            fontSize = 11.sp,
        )
    }
}
