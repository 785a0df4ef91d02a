/*
 * Pairs a name with season and episode numbers as one value, compared field by field.
 */
package br.com.velririx.m3u

data class SeriesInfo(
    val name: String,
    val season: Int,
    val episode: Int
)
