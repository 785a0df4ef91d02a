package br.com.velririx.m3u

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Border = Color(0xFF30353B)

private val Orange = Color(0xFFFF861A)

private val TextMain = Color(0xFFF5F6F7)

@Composable
private fun CopyField(value: String) {
    val context = LocalContext.current
    // Keyed on context and value, so the click handler is rebuilt only when either changes and the
    // clickable keeps a stable lambda between recompositions.
    val copy = remember(context, value) {
        {
            val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip holds the untrimmed value under the label "MAC VelriRix"; only the display
            // text is trimmed.
            manager.setPrimaryClip(ClipData.newPlainText("MAC VelriRix", value))
        }
    }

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
            // Trimming is for display only; a value of only whitespace shows the unavailable text
            // instead.
            val displayValue = value.trim()
            // The 68dp end padding keeps a long value from running under the COPIAR label on the
            // right.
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
private fun SupportContact(phone: String) {
    // Only the digits count; short numbers are not shown at all
    val number = phone.filter { it.isDigit() }
    // Returning here emits nothing, so the whole card disappears. For example, "(11) 1234-5678"
    // becomes "1112345678", which has 10 digits and is shown.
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
            // ACTION_DIAL only opens the dialer with the number filled in, so the user still
            // places the call and no call permission is needed.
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
