/*
 * Zero-argument action that passes its fixed SeriesEntry to onOpenSeries when invoked.
 */
package br.com.velririx.m3u

private class SeriesOpenAction(
    private val onOpenSeries: (SeriesEntry) -> Unit,
    private val entry: SeriesEntry,
) : () -> Unit {
    override fun invoke() {
        onOpenSeries(entry)
    }
}
