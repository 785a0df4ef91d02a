package br.com.velririx.m3u

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val TextMuted = Color(0xFFA3ABB5)

@Composable
private fun DismissButton(errorState: MutableState<String?>) {
    // remember keeps one lambda across recompositions; clicking sets the shared state to null.
    TextButton(onClick = remember { { errorState.value = null } }) { Text("Fechar") }
}

@Composable
private fun ConnectionInfoContent(
    identity: DeviceIdentity,
    value: String?,
    macNotice: String?,
    supportWhatsapp: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(value ?: "Erro desconhecido")
        // Only whether macNotice is null matters here; its text is never shown, and the copyable
        // field holds identity.id.
        if (macNotice != null) {
            Text(
                "Informe este MAC ao suporte:",
                color = TextMuted,
                fontSize = 12.sp,
            )
            CopyField(identity.id)
        }
        // Only offer the support contact when the number has enough digits to be usable
        val digits = supportWhatsapp.filter { it.isDigit() }
        // "+1 234" keeps 4 digits and hides the contact.
        if (digits.length >= 8) {
            SupportContact(supportWhatsapp)
        }
    }
}
