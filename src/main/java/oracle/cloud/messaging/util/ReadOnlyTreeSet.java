/*
 * Extends TreeSet so it stays mutable until makeReadOnly is called, after which the overridden
 * mutators throw UnsupportedOperationException instead of changing the set. The switch is one way,
 * since nothing sets writeable back to true.
 */
package oracle.cloud.messaging.util;

import java.util.Collection;
import java.util.TreeSet;

public class ReadOnlyTreeSet<E> extends TreeSet<E> {
    private static final long serialVersionUID = 1000000L;

    /**
     * Starts true so the owner can fill the set before freezing it.
     */
    private boolean writeable = true;

    public boolean add(E e) {
        if (writeable)
            return super.add(e);
        throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection<? extends E> c) {
        if (writeable)
            return super.addAll(c);
        throw new UnsupportedOperationException();
    }

    public void clear() {
        if (writeable) {
            super.clear();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public E pollFirst() {
        if (writeable)
            return super.pollFirst();
        throw new UnsupportedOperationException();
    }

    public E pollLast() {
        if (writeable)
            return super.pollLast();
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o) {
        if (writeable)
            return super.remove(o);
        throw new UnsupportedOperationException();
    }

    /**
     * Returns this so a caller can freeze the set and hand it out in one expression.
     */
    public ReadOnlyTreeSet<E> makeReadOnly() {
        writeable = false;
        return this;
    }
}
