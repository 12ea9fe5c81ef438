package net.sytenex.app.viewmodel

internal class PeerNodeThenByName(private val previousComparator: Comparator<PeerNode>): Comparator<PeerNode> {
    override fun compare(a: PeerNode, b: PeerNode):Int{
        val previousCompare = previousComparator.compare(a,b)
        // Only peers the previous comparator ranks equal fall through to an ascending name order.
        if (previousCompare != 0) return previousCompare
        return compareValues(a.name,b.name)
    }
}
