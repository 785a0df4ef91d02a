/*
 * Error for a blocked or inactive device, carrying the notice heading and the support phone shown
 * with it.
 */
package br.com.velririx.m3u

internal class DeviceAccessException(
    val heading: String,
    val supportPhone: String,
    message: String,
) : IllegalStateException(message)
