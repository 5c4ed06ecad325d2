package oracle.cloud.messaging.client;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator over the String and null elements of an Enumeration; other elements are skipped.
 */
public class StringFilteredIterator implements Iterator<String>
{
    /**
     * Associated enumeration.
     */
    private Enumeration e = null;

    /**
     * True when there is a lookahead element.
     */
    private boolean gotLookahead = false;

    /**
     * If there is a lookahead, its value.
     */
    private String lookahead = null;

    /**Constructor.
     *
     * @param e Enumeration.
     */
    public StringFilteredIterator(Enumeration e)
    {
        if (e == null) {
            throw new IllegalArgumentException("e == null");
        }

        this.e = e;
    }

    /**
     * Ensures any available lookahead.
     */
    private void lookAhead()
    {
        // Non-String elements are consumed and skipped. A null element is returned as a value, so
        // the gotLookahead flag, not a null check, marks that a lookahead exists.
        while (!gotLookahead && e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o == null || o instanceof String) {
                lookahead = (String) o;
                gotLookahead = true;
            }
        }
    }

    /**
     * Returns whether there is a next element.
     *
     * @return whether there is a next element.
     */
    public boolean hasNext()
    {
        lookAhead();
        return gotLookahead;
    }

    /**
     * Gets the next element.
     *
     * @return the next element.
     *
     * @throws NoSuchElementException when no element remains.
     */
    public String next()
    {
        lookAhead();
        if (gotLookahead) {
            gotLookahead = false;
            return lookahead;
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * Disallowed.
     *
     * @throws UnsupportedOperationException always.
     */
    public void remove()
    {
        // Enumeration offers no removal, so this iterator cannot support it.
        throw new UnsupportedOperationException();
    }
}
