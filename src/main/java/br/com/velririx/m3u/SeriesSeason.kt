/*
 * Pairs a season number with its episode count as one immutable value, compared field by field.
 */
package br.com.velririx.m3u

data class SeriesSeason(
    val number: Int,
    val episodeCount: Int
)
