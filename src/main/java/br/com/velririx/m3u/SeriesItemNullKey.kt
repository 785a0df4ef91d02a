/*
 * Ignores its argument and always returns null, so it fits wherever an item-to-key function is
 * expected.
 */
package br.com.velririx.m3u

private object SeriesItemNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
