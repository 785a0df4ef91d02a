/*
 * Reseller branding values: backgrounds, promo banners and their rotation seconds, logo, support
 * phone, client name and string-pair DNS rewrites.
 */
package br.com.velririx.m3u

data class AppPersonalization(
    val mobileBackground: String = "",
    val tvBackground: String = "",
    val banners: List<PromoBanner> = emptyList(),
    val bannerIntervalSeconds: Int = 7,
    val resellerLogoUrl: String = "",
    val resellerSupportPhone: String = "",
    val clientName: String = "",
    val dnsRewrites: List<Pair<String, String>> = emptyList(),
)
