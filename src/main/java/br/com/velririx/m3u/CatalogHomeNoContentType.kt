/*
 * Content-type function that ignores its item and always returns null.
 */
package br.com.velririx.m3u

object CatalogHomeNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
