/*
 * Base list node for job handlers that always reports itself active and incomplete with no child
 * handle. Its remove() detaches it from its job, whether the job's state is this node alone or a
 * list.
 */
package coroutines.jobs

import lockfree.ListNode

internal abstract class JobChildNode
    : ListNode(), Active, Incomplete {

    final override val isActive: Boolean
        get() = true

    abstract val handlesCancelling: Boolean

    abstract fun onCancelled(cause: Throwable?)

    // Must be set before remove or toString runs.
    lateinit var job: Job

    final override val childHandle: ChildHandle?
        get() = null

    final override fun remove() {
        val job = job
        while (true) {
            // When the state is exactly this node, a compare-and-set replaces it with
            // EMPTY_ACTIVE_STATE, and the loop retries when another thread changed the state
            // first.
            val state = Job.STATE_UPDATER.get(job)
            if (state !is JobChildNode) {
                // A node that sits in a list unlinks itself from that list.
                if (state is Incomplete && state.childHandle != null) {
                    removeSelf()
                }
                return
            }
            if (state !== this) return
            if (Job.STATE_UPDATER.compareAndSet(job, state, EMPTY_ACTIVE_STATE)) return
        }
    }

    final override fun toString(): String {
        return "${javaClass.simpleName}@${hexAddress(this)}[job@${hexAddress(job)}]"
    }
}
