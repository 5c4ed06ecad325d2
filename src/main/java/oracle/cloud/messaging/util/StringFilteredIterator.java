package oracle.cloud.messaging.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A class <code>StringFilteredIterator</code>
 * converts an <code>Enumeration</code>
 * (which could contain null pointers or non-<code>String</code>s)
 * into an iterator over only <code>String</code>s and null pointers.
 *
 * Note that, after evaluation of <code>hasNext</code>,
 * <code>next</code> is guaranteed to return something.
 *
 */
public class StringFilteredIterator implements Iterator<String> {

    /**
     * Same lookahead scheme as StringFilteredEnumeration: null elements are kept and other
     * non-String elements are dropped.
     */
    private Enumeration e = null;
    private boolean gotLookahead = false;
    private String lookahead = null;

    public StringFilteredIterator(Enumeration e) {
        if (e == null) {
            throw new IllegalArgumentException("e == null");
        }
        this.e = e;
    }

    /**
     * Fills the one-element buffer only when it is empty, so calling hasNext twice does not skip
     * an element.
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

    @Override // From Iterator
    public boolean hasNext() {
        lookAhead();
        return gotLookahead;
    }

    /**
     * Find the next element. 
     * 
     * @return the next element, which may be a <code>null</code>.
     * @exception NoSuchElementException iff there are no more elements.
     */
    @Override // From Iterator
    public String next() {
        lookAhead();
        if (gotLookahead) {
            gotLookahead = false;
            return lookahead;
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * Delete the current element.
     *
     * @exception UnsupportedOperationException always.
     */
    @Override // From Iterator
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
