package net.sytenex.app.viewmodel

/**
 * Arguments are swapped: false sorts before true, so reversing puts online peers first.
 */
internal class PeerNodeOnlineDescending: Comparator<PeerNode> {
    override fun compare(a: PeerNode, b: PeerNode): Int {
        return compareValues(b.isOnline,a.isOnline)
    }
}
