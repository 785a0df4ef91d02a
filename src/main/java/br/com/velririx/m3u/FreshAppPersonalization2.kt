package br.com.velririx.m3u

import androidx.compose.runtime.MutableState

/**
 * Uses the id value at call time; the state itself is never written here.
 */
private suspend fun DeviceIdentity.freshAppPersonalization(id: MutableState<String>): AppPersonalization {
    return refreshAppPersonalization(id.value)
}
