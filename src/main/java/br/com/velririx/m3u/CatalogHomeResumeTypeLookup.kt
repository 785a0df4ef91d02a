/*
 * Turns a position in the ResumeEntry list into that entry's content type, which may be null.
 */
package br.com.velririx.m3u

class CatalogHomeResumeTypeLookup(
    private val contentType: (ResumeEntry) -> Any?,
    private val items: List<ResumeEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
