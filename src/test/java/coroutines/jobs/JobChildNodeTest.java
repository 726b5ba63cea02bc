/*
 * Tests how a JobChildNode removes itself from the Job it belongs to in three cases: it is the
 * job's whole state, it sits in a list state, or another node holds the state. Node is the
 * smallest concrete child node, and ListState is a list head the job can hold as its state. Links
 * are wired by hand so each case starts from a known shape.
 */
package coroutines.jobs;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import lockfree.ListNode;

public class JobChildNodeTest {
    static final class Node extends JobChildNode {
        @Override
        public boolean getHandlesCancelling() {
            return false;
        }

        @Override
        public void onCancelled(Throwable cause) {
        }
    }

    /** A list state: an Incomplete with a child handle, heading the nodes linked after it. */
    static final class ListState extends ListNode implements Incomplete {
        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public ChildHandle getChildHandle() {
            return new ChildHandle() {};
        }
    }

    /**
     * Sets only the job back-reference; the node is neither linked nor installed as state.
     */
    private static Node nodeOf(Job job) {
        Node node = new Node();
        node.job = job;
        return node;
    }

    @Test
    public void removingTheSingleNodeEmptiesTheJob() {
        Job job = new Job();
        Node node = nodeOf(job);
        job.state = node;
        node.remove();
        // A node that is itself the job's state is replaced by JobKt.EMPTY_ACTIVE_STATE.
        assertSame(JobKt.EMPTY_ACTIVE_STATE, job.state);
    }

    @Test
    public void aNodeInAListUnlinksItself() {
        Job job = new Job();
        Node node = nodeOf(job);
        ListState list = new ListState();
        // Builds a circular list of the head and one node, linked both ways.
        list.next = node;
        list.prev = node;
        node.next = list;
        node.prev = list;
        job.state = list;
        node.remove();
        assertSame(list, job.state);
        assertSame(list, list.next);
        assertSame(list, list.prev);
        // The list closes back on itself, the job keeps the list as its state, and the removed
        // node's next points at itself.
        assertSame(node, node.next);
    }

    @Test
    public void anotherSingleNodeIsLeftAlone() {
        Job job = new Job();
        Node other = nodeOf(job);
        job.state = other;
        // This node never became the state, so removing it leaves the other node in place.
        nodeOf(job).remove();
        assertSame(other, job.state);
    }

    @Test
    public void toStringShowsClassAndAddresses() {
        Job job = new Job();
        Node node = nodeOf(job);
        // The form is the simple class name, @ and the hex identity hash, then the job's hex
        // identity hash in brackets.
        assertTrue(node.toString(), node.toString().matches("Node@[0-9a-f]+\\[job@[0-9a-f]+]"));
        assertTrue(node.toString().endsWith("[job@" + Integer.toHexString(System.identityHashCode(job)) + "]"));
    }
}
