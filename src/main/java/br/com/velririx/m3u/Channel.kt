/*
 * One playable entry: title, stream URL, group, optional logo, section key and adult flag.
 */
package br.com.velririx.m3u

data class Channel(
    val title: String,
    val url: String,
    val group: String = "Canais",
    val logo: String? = null,
    val section: String = "live",
    val isAdult: Boolean = false,
)
