/*
 * Refreshes this identity's app personalization using the id state's current value.
 */
package br.com.velririx.m3u

import androidx.compose.runtime.MutableState

private suspend fun DeviceIdentity.freshAppPersonalization(id: MutableState<String>): AppPersonalization {
    return refreshAppPersonalization(id.value)
}
