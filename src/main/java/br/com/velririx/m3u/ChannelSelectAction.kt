/*
 * Zero-argument action that passes its fixed Channel to onSelect when invoked.
 */
package br.com.velririx.m3u

private class ChannelSelectAction(
    private val onSelect: (Channel) -> Unit,
    private val item: Channel,
) : () -> Unit {
    override fun invoke() {
        onSelect(item)
    }
}
