/*
 * Groups a heading, a message and a support phone number into one immutable value.
 */
package br.com.velririx.m3u

data class SavedAccessNotice(
    val heading: String,
    val message: String,
    val supportPhone: String
)
