/*
 * Defines the states a job moves through and the job that holds its state in one volatile field.
 * STATE_UPDATER changes that field by compare-and-set, so concurrent updates never overwrite each
 * other unseen.
 */
package coroutines.jobs

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** A state that can be removed from its job. */
interface Active {
    fun remove()
}

/** A state of a job that has not completed. A list state is one whose childHandle is not null. */
interface Incomplete {
    val isActive: Boolean
    val childHandle: ChildHandle?
}

/** The handle a list state holds on the child it belongs to. */
interface ChildHandle

/** The state of a job that is active and has no nodes. */
@JvmField
val EMPTY_ACTIVE_STATE: Incomplete = object : Incomplete {
    override val isActive: Boolean get() = true
    override val childHandle: ChildHandle? get() = null
    override fun toString() = "Empty{Active}"
}

/**
 * The identity hash in hex, used as a label; two objects can share it.
 */
fun hexAddress(any: Any): String = Integer.toHexString(System.identityHashCode(any))

/** A job whose state is swapped atomically: the empty active state, a single node or a list. */
class Job {
    @Volatile
    @JvmField
    var state: Any? = EMPTY_ACTIVE_STATE

    companion object {
        @JvmField
        val STATE_UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(Job::class.java, Any::class.java, "state")
    }
}
