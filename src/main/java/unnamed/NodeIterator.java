/*
 * Iterates LinkedNode objects from a start node until the end node, stepping with predecessor:
 * previous links when direction is 0, next links otherwise. Removals arrive through onNodeRemoved,
 * which moves end and the pending node off the removed node so the walk can continue. next()
 * returns the pending node and advances; after the end node, or once end is null, hasNext turns
 * false.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator implements Iterator, NodeRemovalListener {
    public final int direction;
    public LinkedNode end;
    public LinkedNode next;

    public NodeIterator(LinkedNode start, LinkedNode last, int i) {
        this.direction = i;
        this.end = last;
        this.next = start;
    }

    public final LinkedNode successor(LinkedNode node) {
        switch (this.direction) {
            case 0:
                return node.next;
            default:
                return node.previous;
        }
    }

    public final LinkedNode predecessor(LinkedNode node) {
        switch (this.direction) {
            case 0:
                return node.previous;
            default:
                return node.next;
        }
    }

    @Override // unnamed.NodeRemovalListener
    public final void onNodeRemoved(LinkedNode removed) {
        LinkedNode following;
        LinkedNode oldEnd = this.end;
        // When the only remaining node is removed, both references are cleared and iteration ends.
        if (oldEnd == removed && removed == this.next) {
            this.next = null;
            this.end = null;
        }
        if (this.end == removed) {
            // A removed end node is replaced by its successor, one step back toward the start
            // against the stepping direction.
            this.end = successor(oldEnd);
        }
        LinkedNode current = this.next;
        if (current == removed) {
            LinkedNode currentEnd = this.end;
            if (current == currentEnd || currentEnd == null) {
                following = null;
            } else {
                following = predecessor(current);
            }
            this.next = following;
        }
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.next != null;
    }

    @Override // java.util.Iterator
    public final Object next() {
        LinkedNode following;
        LinkedNode current = this.next;
        LinkedNode last = this.end;
        if (current == last || last == null) {
            following = null;
        } else {
            following = predecessor(current);
        }
        this.next = following;
        return current;
    }
}
