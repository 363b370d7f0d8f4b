package unnamed

@PublishedApi
internal class ListHead : LinkedListHead(), Incomplete {
    /**
     * A bare list head always counts as active and serves as its own list.
     */
    override val isActive: Boolean get() = true
    override val list: ListHead get() = this
    override fun toString(): String = if (DEBUG) describeList("Active") else super.toString()

    /**
     * Renders "List{state}[...]" listing only job nodes, so an empty list gives "List{state}[]".
     */
    fun describeList(state: String): String = buildString {
        append("List{")
        append(state)
        append("}[")
        var first = true
        // Walk the circular list until we are back at the head, printing only job nodes
        var cur = this@ListHead.next as LinkedListNode
        while (cur != this@ListHead) {
            if (cur is JobNode<*>) {
                if (first) first = false else append(", ")
                append(cur)
            }
            cur = cur.nextNode
        }
        append("]")
    }
}
