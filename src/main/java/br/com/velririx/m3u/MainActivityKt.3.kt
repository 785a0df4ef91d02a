package br.com.velririx.m3u

import android.graphics.Color as AndroidColor
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

private val Orange = Color(0xFFFF861A)
private val TextMain = Color(0xFFF5F6F7)
private val TextMuted = Color(0xFFA3ABB5)

// Card content of the pairing screen: either the blocked-access message or the pairing
// instructions, the MAC shown in a native TextView, and the action buttons.
@Composable
private fun ColumnScope.PairingCardContent(
    compact: Boolean,
    large: Boolean,
    message: String?,
    title: String?,
    contactNumber: String?,
    macAddress: String,
    busy: Boolean,
    onActivate: () -> Unit,
    onStartTrial: () -> Unit
) {
    Column(
        modifier = Modifier.padding(
            when {
                // compact is checked first, so it wins when both compact and large are true.
                compact -> 18.dp
                large -> 30.dp
                else -> 20.dp
            }
        ),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 14.dp),
        horizontalAlignment = Alignment.Start
    ) {

        // A non-null message selects the blocked-access layout; title falls back to a default
        // heading when null.
        if (message != null) {
            Text(
                text = title ?: "Acesso indisponível",
                color = TextMain,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = message,
                color = TextMuted,
                fontSize = 14.sp
            )

            // The support contact is shown only for a non-blank number.
            if (!contactNumber.isNullOrBlank()) {
                SupportContact(contactNumber)
            }
        } else {
            Text(
                text = "Lumora a Lista",
                color = TextMain,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = "Envie o MAC informado abaixo seu revendedor !",
                color = TextMuted,
                fontSize = 14.sp
            )

            Text(
                text = "Pode ser foto ou por escrito !",
                color = TextMain,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = "Assim que cadastrado,\nO aplicativo automaticamente será carregado !",
                color = TextMuted,
                fontSize = 14.sp
            )
        }

        // The caption follows the same message check as the layouts above.
        Text(
            text = if (message != null) "Informe este MAC ao suporte" else "MAC Lumora",
            color = TextMuted,
            fontSize = 12.sp
        )

        // The factory runs once per view, so the styling below is fixed at creation; the MAC text
        // is set in update so a new macAddress shows without rebuilding the TextView.
        AndroidView(
            factory = { viewContext ->
                TextView(viewContext).apply {

                    gravity = Gravity.CENTER
                    setTextColor(AndroidColor.WHITE)
                    textSize = 18f
                    setTypeface(Typeface.DEFAULT_BOLD)
                    letterSpacing = 0.06f

                    // Sizes here are in raw pixels, so dp values are multiplied by density: 58 dp
                    // at density 2.0 gives 116 px. This matches the heightIn minimum on the
                    // Compose side.
                    minHeight =
                        ((if (compact) 48 else 58) * resources.displayMetrics.density).toInt()

                    setPadding(
                        (12 * resources.displayMetrics.density).toInt(),
                        0,
                        (12 * resources.displayMetrics.density).toInt(),
                        0
                    )

                    background = GradientDrawable().apply {

                        setColor(AndroidColor.rgb(16, 18, 20))

                        // A 9 dp radius in pixels: at density 3.0 this is 27f.
                        cornerRadius = 9f * resources.displayMetrics.density

                        setStroke(
                            (1 * resources.displayMetrics.density).toInt(),
                            AndroidColor.rgb(50, 55, 61)
                        )
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (compact) 48.dp else 58.dp),
            update = { view ->
                showMacText(macAddress, view)
            }
        )

        // Copy and contact actions for the MAC appear only in the pairing layout.
        if (message == null) {
            MacContactActions(macAddress, contactNumber)
        }

        when {
            // In the blocked layout the only action is a full-width button calling onActivate,
            // disabled while busy.
            message != null -> {
                Button(
                    onClick = onActivate,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Orange,
                        disabledContainerColor = Color(0xFF5A371E)
                    )
                ) {
                    PairingScreenLambda139Lambda138Lambda137Lambda136Lambda130(busy)
                }
            }

            else -> {
                // The text button and the icon button both call onActivate. All three controls are
                // disabled while busy.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                    content = {
                        Button(
                            onClick = onActivate,
                            modifier = Modifier.weight(1f),
                            enabled = !busy,
                            colors = ButtonDefaults.buttonColors(containerColor = Orange),
                            content = { PairingScreenLambda139Lambda138Lambda137Lambda136Lambda135Lambda131(busy) }
                        )

                        IconButton(
                            onClick = onActivate,
                            modifier = Modifier.semantics {
                                PairingScreenLambda139Lambda138Lambda137Lambda136Lambda135Lambda133Lambda132(this)
                            },
                            enabled = !busy,
                            content = { PairingScreenLambda139Lambda138Lambda137Lambda136Lambda135Lambda134(busy) }
                        )

                        OutlinedButton(
                            onClick = onStartTrial,
                            enabled = !busy,
                            content = ComposableSingletonsMainActivityKt.lambda_688051792
                        )
                    }
                )
            }
        }
    }
}

private fun showMacText(
    mac: String,
    textView: TextView
) {
    // An empty or whitespace-only MAC shows a fallback label instead of an empty box.
    textView.text = if (mac.isBlank()) "MAC Lumora indisponível" else mac
}
