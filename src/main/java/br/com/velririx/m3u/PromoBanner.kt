package br.com.velririx.m3u

/**
 * A banner image from the app config, with the title shown as its description.
 */
data class PromoBanner(
    val title: String,
    val url: String,
)
