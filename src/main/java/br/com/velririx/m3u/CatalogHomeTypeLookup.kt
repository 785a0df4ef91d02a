/*
 * Turns a list position into that item's content type, which may be null.
 */
package br.com.velririx.m3u

class CatalogHomeTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
