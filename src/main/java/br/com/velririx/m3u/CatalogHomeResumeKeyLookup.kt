/*
 * Turns a position in the ResumeEntry list into that entry's key through key.
 */
package br.com.velririx.m3u

class CatalogHomeResumeKeyLookup(
    private val key: (ResumeEntry) -> Any,
    private val items: List<ResumeEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
