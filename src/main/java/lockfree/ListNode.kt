/*
 * Lets list nodes unlink themselves without locks: field updaters swap the volatile next and prev
 * links, and the node links to itself again once it is out.
 */
package lockfree

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * A node of a circular doubly linked list. A node that is in no list points at itself. Links are
 * swapped with compare-and-set, so removal from several threads takes the node out once.
 */
open class ListNode {
    @Volatile
    @JvmField
    var next: ListNode = this

    @Volatile
    @JvmField
    var prev: ListNode = this

    /** Unlinks this node from its list; false when it was in none. */
    fun removeSelf(): Boolean {
        while (true) {
            val next = this.next
            // A node whose next points at itself is in no list, or another thread has already
            // finished removing it.
            if (next === this) return false
            val prev = this.prev
            // Only the thread whose CAS moves prev.next past this node removes it. A thread that
            // loses rereads the links and retries until it sees the node self-linked, and then
            // returns false.
            if (NEXT.compareAndSet(prev, this, next)) {
                // Fixes the back link only if it still points here, and the result of this CAS is
                // not checked.
                PREV.compareAndSet(next, this, prev)
                this.next = this
                this.prev = this
                return true
            }
        }
    }

    companion object {
        private val NEXT = AtomicReferenceFieldUpdater.newUpdater(ListNode::class.java, ListNode::class.java, "next")
        private val PREV = AtomicReferenceFieldUpdater.newUpdater(ListNode::class.java, ListNode::class.java, "prev")
    }
}
