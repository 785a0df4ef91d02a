/*
 * Shows the fixed list-fully-loaded snackbar and suspends until it is dismissed.
 */
package br.com.velririx.m3u

import androidx.compose.material3.SnackbarHostState

private suspend fun showLoadedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Lista carregada por completo.")
}
