/*
 * Keeps a job's state in one volatile field that STATE_UPDATER can compare-and-set atomically, and
 * gives nodes circular links that unlink themselves. EmptyState has one shared instance, so that
 * state is tested by identity.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

// The job types that JobNode and ListHead rest on: a job's state is EmptyState.EMPTY, one
// JobNode, or a list of nodes under a ListHead.

internal const val DEBUG = false

interface Job

/**
 * A job's state that is not final: whether the job is active, and the list of its nodes if it has one.
 */
internal interface Incomplete {
    val isActive: Boolean
    val list: ListHead?
}

internal interface JobState

/**
 * The private constructor leaves EMPTY as the only instance; it reports active with no list.
 */
internal class EmptyState private constructor() : Incomplete {
    override val isActive: Boolean get() = true
    override val list: ListHead? get() = null

    companion object {
        @JvmField
        val EMPTY = EmptyState()
    }
}

internal open class JobSupport : Job {
    @Volatile
    @JvmField
    var _state: Any? = EmptyState.EMPTY

    fun state(): Any? = _state

    companion object {
        /**
         * Targets the _state field by name, which must stay a volatile Any? var for newUpdater to
         * accept it.
         */
        @JvmField
        val STATE_UPDATER: AtomicReferenceFieldUpdater<JobSupport, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(JobSupport::class.java, Any::class.java, "_state")
    }
}

/**
 * A node of a circular doubly linked list; a lone node points at itself.
 */
internal open class LinkedListNode {
    var next: Any = this
    var prev: LinkedListNode = this
    val nextNode: LinkedListNode get() = next as LinkedListNode

    /**
     * Joins this node's neighbours; false if it was in no list.
     */
    fun removeFromList(): Boolean {
        // A node that points at itself is in no list, so a second call returns false because
        // removal points it back at itself.
        if (next === this) return false
        prev.next = next
        nextNode.prev = prev
        next = this
        prev = this
        return true
    }
}

internal open class LinkedListHead : LinkedListNode()

internal abstract class JobBase : LinkedListNode() {
    abstract fun unlink()
}
