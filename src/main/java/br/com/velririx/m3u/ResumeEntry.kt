/*
 * A channel's saved playback position and its duration, both in milliseconds.
 */
package br.com.velririx.m3u

data class ResumeEntry(
    val channel: Channel,
    val positionMs: Long,
    val durationMs: Long,
)
