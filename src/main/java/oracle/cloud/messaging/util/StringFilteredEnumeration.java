package oracle.cloud.messaging.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A class <code>StringFilteredEnumeration</code>
 * converts an <code>Enumeration</code>
 * (which could contain null pointers or non-<code>String</code>s)
 * into one containing only <code>String</code>s and null pointers.
 *
 * Note that, after evaluation of <code>hasMoreElements</code>,
 * <code>nextElement</code> is guaranteed to return something.
 * Note that otherwise objection orientated programmers _NEED_
 * to allow for the fact that <code>nextElement</code> may
 * return <code>null</code> even after <code>hasMoreElements</code>
 * evaluates to <code>true</code>.
 */
public class StringFilteredEnumeration implements Enumeration<String> {

    /**
     * A raw Enumeration; its elements are only checked with instanceof, never assumed to be
     * Strings.
     */
    private Enumeration e = null;
    /**
     * Separate from lookahead, because null is a legal element and so cannot mark an empty buffer.
     */
    private boolean gotLookahead = false;
    private String lookahead = null;

    public StringFilteredEnumeration(Enumeration e) {
        if (e == null) {
            throw new IllegalArgumentException("e == null");
        }
        this.e = e;
    }

    /**
     * Skips non-String elements until one String or null is buffered, or the source runs out. Does
     * nothing when an element is already buffered, so repeated hasMoreElements calls consume
     * nothing.
     */
    private void lookAhead() {
        while (!gotLookahead && e.hasMoreElements()) {
            Object o = e.nextElement();
            if ((o == null) || (o instanceof String)) {
                lookahead = (String)o;
                gotLookahead = true;
            }
        }
    }

    @Override // From Enumeration<String>
    public boolean hasMoreElements() {
        lookAhead();
        return gotLookahead;
    }

    /**
     * Find the next element.
     * <code>nextElement</code> is guaranteed to return something here,
     * but note that that something may be <code>null</code>!!!
     *
     * @return the next element, which may be a <code>null</code>.
     * @exception NoSuchElementException iff there are no more elements.
     */
    @Override // From Enumeration<String>
    public String nextElement() {
        lookAhead();
        if (gotLookahead) {
            // Clearing the flag lets the next call pull a fresh element.
            gotLookahead = false;
            return lookahead;
        } else {
            throw new NoSuchElementException();
        }
    }

}
