package br.com.velririx.m3u

import androidx.compose.runtime.MutableState

/**
 * The id is read once when called, not observed for later changes.
 */
private suspend fun DeviceIdentity.freshPersonalization(id: MutableState<String>): AppPersonalization {
    return refreshAppPersonalization(id.value)
}
