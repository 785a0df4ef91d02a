/*
 * Turns a list position into that item's key through the key function.
 */
package br.com.velririx.m3u

class CatalogHomeKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
