/*
 * Turns an item-level content-type function into an index lookup over a fixed series list; an
 * index outside the list throws.
 */
package br.com.velririx.m3u

private class SeriesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<SeriesEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
