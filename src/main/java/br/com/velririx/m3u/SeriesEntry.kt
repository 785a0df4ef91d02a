package br.com.velririx.m3u

/**
 * Logo is the only optional field; equality includes the adultOnly flag.
 */
data class SeriesEntry(
    val name: String,
    val group: String,
    val logo: String?,
    val episodeCount: Int,
    val seasonCount: Int,
    val adultOnly: Boolean
)

// The favourite key of a series, the same that the series favourite filter decodes.
val SeriesEntry.key: String get() = seriesFavoriteKey(group, name)
