/*
 * Returns whatever cachedList yields for this identity, possibly null.
 */
package br.com.velririx.m3u

private suspend fun DeviceIdentity.cachedLoadedList(): LoadedList? {
    return cachedList()
}
