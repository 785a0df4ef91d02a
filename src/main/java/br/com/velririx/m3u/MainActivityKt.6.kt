package br.com.velririx.m3u

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

// Closes the password dialog of the home screen.
@Composable
fun PasswordButton(showDialog: MutableState<Boolean>) {
    TextButton(onClick = { showDialog.value = false }) { Text("PW") }
}

// Body of the password dialog: a 4-digit numeric field and an optional error line.
@Composable
fun PasswordPrompt(
    input: MutableState<String>,
    error: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Digite a senha 0000 para abrir esta categoria.")
        // The number keyboard is only a hint; the filter above is what keeps the value
        // digits-only.
        OutlinedTextField(
            value = input.value,
            onValueChange = {
                if (it.length <= 4 && it.all { ch -> ch.isDigit() }) {
                    // Edits longer than four characters or containing a non-digit are dropped
                    // whole, so a bad paste leaves the old value. An empty string passes, so the
                    // field can be cleared.
                    input.value = it
                }
            },
            label = { Text("Senha") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword
            ),
            visualTransformation = PasswordVisualTransformation()
        )
        // An empty error hides the line.
        if (error.value.isNotEmpty()) {
            Text(error.value, color = Color(0xFFFF7777))
        }
    }
}
