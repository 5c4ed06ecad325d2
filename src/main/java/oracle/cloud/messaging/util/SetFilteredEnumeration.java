package oracle.cloud.messaging.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An <code>SetFilteredEnumeration</code> wraps another <code>Enumeration</code> and lets
 * only values that exist in the <code>Set</code> also passed to its constructor to pass, i.e.,
 * it lets only those values through that come from the delegate enumeration and that are
 * contained in the <code>Set</code>. <code>null</code> elements are always passed through.
 * <p>
 * Note that this implementation is not thread safe, and that the <code>Set</code> and
 * <code>Enumeration</code> underlying an instance of this class are not cloned during
 * construction.
 */
public class SetFilteredEnumeration<E>
implements Enumeration<E> {

    // Interesting element set.
    private Set<E> s = null;

    // Underlying enumeration being wrapped.
    private Enumeration<E> e = null;

    // Filtered lookahead.
    private boolean gotLookahead = false;
    private E lookahead = null;

    public SetFilteredEnumeration(Enumeration<E> e, Set<E> s) {
        if (s == null)
            throw new IllegalArgumentException("s == null");
        if (e == null)
            throw new IllegalArgumentException("e == null");
        this.s = s;
        this.e = e;
    }

    /**
     * This pulls from the delegate until one element is accepted or the delegate runs out.
     * Repeated calls consume nothing while a lookahead is pending.
     */
    private void lookAhead() {
        while (!gotLookahead && e.hasMoreElements()) {
            E nextE = e.nextElement();
            // The null check must come first, since set lookups of null can throw for some Set
            // implementations.
            if (nextE == null) {
                // Null elements pass without consulting the set.
                lookahead = null;
                // The flag, not the lookahead value, records that an element is pending; a null
                // lookahead can still be a real element.
                gotLookahead = true;
            } else if (s.contains(nextE)) {
                lookahead = nextE;
                gotLookahead = true;
            }
        }
    }

    public boolean hasMoreElements() {
        lookAhead();
        return gotLookahead;
    }

    public E nextElement() {
        lookAhead();
        if (gotLookahead) {
            // Clearing the flag lets the next call fetch a fresh element.
            gotLookahead = false;
            return lookahead;
        } else {
            throw new NoSuchElementException();
        }
    }

}
