/*
 * Turns an item-level key function into an index lookup over the series list; an index outside the
 * list throws.
 */
package br.com.velririx.m3u

private class SeriesItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<SeriesEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
