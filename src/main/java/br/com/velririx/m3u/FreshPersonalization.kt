/*
 * Same refresh as freshAppPersonalization, reading the id state's value once per call.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableState

private suspend fun DeviceIdentity.freshPersonalization(id: MutableState<String>): AppPersonalization {
    return refreshAppPersonalization(id.value)
}
