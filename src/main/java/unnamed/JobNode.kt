package unnamed

internal abstract class JobNode<out J : Job>(
    @JvmField val job: J
) : JobBase(), JobState, Incomplete {
    override val isActive: Boolean get() = true
    override val list: ListHead? get() = null
    /**
     * Loops until this node is no longer the job's state. If the state has gained a list, it
     * removes this node from that list instead.
     */
    override fun unlink() {
        val jobSupport = job as JobSupport
        while (true) { // lock-free loop on state
            val state = jobSupport.state()
            if (state !is JobNode<*>) { // "this node" was removed or another node was added before it
                if (state is Incomplete && state.list != null) removeFromList() // remove THIS node
                return
            }
            if (state !== this) return // a different job node --> we were already removed
            // otherwise -- remove this node
            if (JobSupport.STATE_UPDATER.compareAndSet(jobSupport, state, EmptyState.EMPTY)) return
        }
    }
}
